package app.core;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's answer to gp/gpControl/info: the Wi-Fi network it serves (deviceModel: the connect
 * compares it with the configured network and keeps it as the device's network name), its model
 * name (serialNumber: kept as the device's model name) and its Wi-Fi MAC address (hex without
 * separators).
 */
public class InfoResponse {
    String deviceModel;
    String serialNumber;
    String macAddress;

    private InfoResponse() {
    }

    /**
     * Returns null for null content, malformed JSON, or when the info object is missing.
     */
    public static InfoResponse parse(byte[] content) {
        InfoResponse response = null;
        if (content != null) {
            try {
                JSONObject info = new JSONObject(new String(content, "UTF-8")).optJSONObject("info");
                if (info != null) {
                    response = new InfoResponse();
                    response.deviceModel = info.optString("ap_ssid", null);
                    response.serialNumber = info.optString("model_name", null);
                    response.macAddress = info.optString("ap_mac", null);
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                response = null;
            }
        }
        return response;
    }
}
