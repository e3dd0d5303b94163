/*
 * Holds the fixed parts of a request (an optional BLE connection, API name, root path, authority
 * and path) plus two static checks of the running SDK level against API 15 and API 20.
 */
package app.core;

import android.os.Build;

public final class ServerRequest implements Connection {
    public final BleConnection settings;
    public final String apiName;
    public final String rootPath;
    public final String authority;
    public final String path;

    public ServerRequest(BleConnection bleConnection, String apiName, String rootPath, String authority,
                  String path) {
        this.settings = bleConnection;
        this.apiName = apiName;
        this.rootPath = rootPath;
        this.authority = authority;
        this.path = path;
    }

    public static boolean isAtLeastIceCreamSandwichMr1() {
        return Build.VERSION.SDK_INT >= 15;
    }

    public static boolean isAtLeastKitKatWatch() {
        return Build.VERSION.SDK_INT >= 20;
    }
}
