/*
 * Builds a fixed table of device models when the class loads, keyed by integer id, and answers
 * lookups against it. The static block calls register once per row; register builds a model and
 * adds it to both the ordered list and the id map. The constructor copies the ten per-row flags
 * and derives every other field either from the id, through switches, or from those flags. fromId
 * and isListed read the map, and all returns the list in registration order. An id that is not
 * registered resolves to one shared placeholder with id 0 and all ten constructor flags false.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Registry of supported device models, keyed by numeric id, with per-model
 * connection metadata and flags.
 */
public final class DeviceModel {

    /**
     * Holds the models in the order register was called, not in id order; for example, 113 comes
     * before 104.
     */
    private static final ArrayList<DeviceModel> models = new ArrayList<>();
    /**
     * Keys are boxed Integer ids, so lookups pass an int that autoboxes to Integer; a key of
     * another numeric type would never match.
     */
    private static final HashMap<Object, DeviceModel> byId = new HashMap<>();
    /**
     * Assigned only at the end of the static block, after every register call, so it is set before
     * any lookup can run.
     */
    private static final DeviceModel UNKNOWN;

    public final int id;

    public final boolean usesBluetooth;
    public final boolean usesSerial;
    public final boolean usesUsb;
    public final boolean usesWifi;
    public final boolean isUsbConnected;
    public final boolean isWifiConnected;
    public final boolean isBluetoothClassic;
    public final boolean usesRawData;
    public final boolean isListed;
    public final boolean isHidden;

    /** Device name patterns (regular expressions), or null. */
    public final List<String> namePatterns;
    public final boolean isTrackable;

    public final boolean requiresPairing;
    public final String appPackage;

    /** Service UUID string, or null. */
    public final String serviceUuid;
    /** 1 if isUsbConnected, 2 if isWifiConnected, 3 if isBluetoothClassic, else 4 (always 4 for ids 404 and 105). */
    public final int connectionPriority;

    public final boolean hasNmea;
    public final boolean sendsStatus;
    public final boolean isSecure;

    public final boolean needsKeepAlive;
    public final boolean isReadOnly;
    /** True if usesSerial, usesBluetooth or usesUsb is set. */
    public final boolean hasAnyTransport;
    public final boolean isCustom;
    public final boolean usesNotifications;
    public final boolean isSpecial;
    public final boolean usesDefaultProtocol;
    /** Fallback device id (0 = none). */
    public final int fallbackId;
    public final boolean isLegacy;

    /**
     * Adds each model to both collections. A repeated id would leave two entries in models but
     * only the later one in byId.
     */
    private static void register(int id, boolean usesBluetooth, boolean usesSerial,
                                 boolean usesUsb, boolean usesWifi, boolean isUsbConnected,
                                 boolean isWifiConnected, boolean isBluetoothClassic,
                                 boolean usesRawData, boolean isListed, boolean isHidden) {
        // The constructor derives all remaining fields here, so a registered model is complete
        // before it is stored.
        DeviceModel m = new DeviceModel(id, usesBluetooth, usesSerial, usesUsb, usesWifi,
                isUsbConnected, isWifiConnected, isBluetoothClassic, usesRawData, isListed, isHidden);
        byId.put(id, m);
        models.add(m);
    }

    static {
        //                    id bt   serial usb   wifi  usbC  wifiC btC  raw   listed hidden
        register(100,        false, false, false, false, true, false, false, false, false, true);
        register(101,        false, true,  false, false, true, false, false, false, false, false);
        register(102,        false, true,  false, false, true, false, false, false, false, false);
        register(103,        false, true,  true,  false, true, false, false, false, false, false);
        register(113,        true,  false, false, false, true, false, false, false, true, false);
        register(104,        false, true,  true,  false, true, false, false, false, true, false);
        register(111,        false, true,  true,  false, true, false, false, false, false, false);
        register(114,        true,  false, false, false, true, false, false, false, true, false);
        register(115,        true,  false, false, false, true, false, false, false, true, false);
        register(109,        false, false, false, true,  true, false, false, false, true, false);
        register(107,        true,  false, false, false, true, false, false, false, true, false);
        register(201,        false, true,  false, false, false, true, false, false, true, false);
        register(207,        false, false, true,  false, false, true, false, false, true, false);
        register(202,        true,  false, false, false, false, true, false, false, true, false);
        register(206,        true,  false, false, false, false, true, false, false, true, false);
        register(208,        true,  false, false, false, false, true, false, false, true, false);
        register(205,        true,  false, false, false, false, true, false, false, true, false);
        register(200,        false, true,  false, false, false, true, false, false, true, false);
        register(203,        false, false, false, true,  false, true, false, false, true, false);
        register(204,        false, false, false, true,  false, true, false, false, true, false);
        register(300,        false, false, false, false, false, false, true, false, false, true);
        register(306,        true,  false, false, false, false, false, true, false, false, false);
        register(307,        false, false, false, true,  false, false, true, false, false, false);
        register(305,        false, false, false, true,  false, false, true, false, false, false);
        register(302,        false, false, false, true,  false, false, true, false, false, false);
        register(301,        false, false, false, true,  false, false, true, false, false, false);
        // 400 sets none of the connection flags, so its connectionPriority falls through to the
        // final else and becomes 4.
        register(400,        false, false, false, false, false, false, false, false, false, true);
        register(402,        true,  false, false, false, false, false, false, false, true, false);
        register(404,        false, false, false, false, false, false, false, false, true, false);
        register(401,        false, true,  false, false, false, false, false, true, true, false);
        register(105,        false, true,  false, false, true, false, false, true, true, false);
        register(403,        true,  false, false, false, false, false, false, true, true, false);

        // Returned for ids that are not registered
        UNKNOWN = new DeviceModel(0, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Every final field must be assigned on every path, so each switch needs a default branch. Any
     * new case must assign every field that its switch sets.
     */
    private DeviceModel(int id, boolean usesBluetooth, boolean usesSerial,
                        boolean usesUsb, boolean usesWifi, boolean isUsbConnected,
                        boolean isWifiConnected, boolean isBluetoothClassic,
                        boolean usesRawData, boolean isListed, boolean isHidden) {
        this.id = id;
        this.usesBluetooth = usesBluetooth;
        this.usesSerial = usesSerial;
        this.usesUsb = usesUsb;
        this.usesWifi = usesWifi;
        this.isUsbConnected = isUsbConnected;
        this.isWifiConnected = isWifiConnected;
        this.isBluetoothClassic = isBluetoothClassic;
        this.usesRawData = usesRawData;
        this.isListed = isListed;
        this.isHidden = isHidden;

        // Ids without a case get a null appPackage, which is the value most models end up with.
        switch (id) {
            case 103: appPackage = "com.dualav.xgps150"; break;
            case 111: appPackage = "com.bad-elf.gps"; break;
            case 104: appPackage = "uk.co.racelogic.nmea"; break;
            case 207: appPackage = "com.obdlink"; break;
            default: appPackage = null; break;
        }

        // Ids not listed here, UNKNOWN among them, get a null serviceUuid.
        switch (id) {
            case 202: serviceUuid = "e47c8027-cca1-4e3b-981f-bdc47abeb5b5"; break;
            case 206: serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb"; break;
            case 208: serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb"; break;
            case 205: serviceUuid = "000018f0-0000-1000-8000-00805f9b34fb"; break;
            case 115: serviceUuid = "0000abf0-0000-1000-8000-00805f9b34fb"; break;
            case 107: serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb"; break;
            case 114: serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb"; break;
            case 402: serviceUuid = "0000180d-0000-1000-8000-00805f9b34fb"; break;
            case 404: serviceUuid = "00001ff8-0000-1000-8000-00805f9b34fb"; break;
            case 403: serviceUuid = "00001ff7-0000-1000-8000-00805f9b34fb"; break;
            default: serviceUuid = null; break;
        }

        // singletonList gives an immutable list and asList a fixed-size one, so callers cannot add
        // patterns. Id 201 is the only model with two alternatives.
        switch (id) {
            case 111: namePatterns = Collections.singletonList("Bad Elf (.*)"); break;
            case 102: namePatterns = Collections.singletonList("Garmin GLO (.*)"); break;
            case 104: namePatterns = Collections.singletonList("VBSport (.*)"); break;
            case 103: namePatterns = Collections.singletonList("XGPS(.*)"); break;
            case 201: namePatterns = Arrays.asList("OBDLink MX(.*)", "OBDLink LX(.*)"); break;
            default: namePatterns = null; break;
        }

        // Only id 402 is trackable.
        switch (id) {
            case 402: isTrackable = true; break;
            default: isTrackable = false; break;
        }

        // Only id 403 requires pairing.
        switch (id) {
            case 403: requiresPairing = true; break;
            default: requiresPairing = false; break;
        }

        // The id test runs before the flag tests. For example, 105 is registered with
        // isUsbConnected true but still gets 4 instead of 1. UNKNOWN has no connection flag set,
        // so it also gets 4.
        if (id == 404 || id == 105) {
            connectionPriority = 4;
        } else if (isUsbConnected) {
            connectionPriority = 1;
        } else if (isWifiConnected) {
            connectionPriority = 2;
        } else if (isBluetoothClassic) {
            connectionPriority = 3;
        } else {
            connectionPriority = 4;
        }

        // Each case assigns all five flags together. A case that omitted one would not compile,
        // because the fields are final.
        switch (id) {
            case 109: hasNmea = true; sendsStatus = true; isSecure = false; needsKeepAlive = false; isReadOnly = false; break;
            case 112: case 204: hasNmea = true; sendsStatus = true; isSecure = false; needsKeepAlive = true; isReadOnly = false; break;
            case 203: hasNmea = true; sendsStatus = false; isSecure = false; needsKeepAlive = false; isReadOnly = false; break;
            case 301: case 302: hasNmea = true; isSecure = true; sendsStatus = true; needsKeepAlive = false; isReadOnly = true; break;
            case 305: case 307: hasNmea = true; isSecure = false; sendsStatus = true; needsKeepAlive = false; isReadOnly = true; break;
            // All five flags are false for every id without a case, UNKNOWN included.
            default: hasNmea = false; sendsStatus = false; isSecure = false; needsKeepAlive = false; isReadOnly = false; break;
        }

        // Derived logic
        hasAnyTransport = usesSerial || usesBluetooth || usesUsb;

        // Case 108 has no register row, so fromId(108) returns UNKNOWN and never a model with
        // isCustom set.
        switch (id) {
            case 108: isCustom = true; break;
            default: isCustom = false; break;
        }

        switch (id) {
            // Only these three ids get notifications; 109 also carries the NMEA and status flags
            // from the switch above.
            case 107: case 115: case 109: usesNotifications = true; break;
            default: usesNotifications = false; break;
        }

        switch (id) {
            case 108: isSpecial = true; break;
            default: isSpecial = false; break;
        }

        // A derived property from the model's ID.
        switch (id) {
            // Only the listed 300-range ids turn this off. Every other id, including UNKNOWN's 0,
            // keeps usesDefaultProtocol true.
            case 300: case 301: case 302: case 304: case 305: case 306: case 307: usesDefaultProtocol = false; break;
            default: usesDefaultProtocol = true; break;
        }

        switch (id) {
            // Only 307 names a fallback, and it points to 306, which is the one model marked
            // isLegacy below.
            case 307: fallbackId = 306; break;

            default: fallbackId = 0; break;
        }

        switch (id) {
            case 306: isLegacy = true; break;
            default: isLegacy = false; break;
        }
    }

    // ── Lookup methods ────────────────────────────────────────────────────

    public static DeviceModel fromId(int deviceId) {
        // An id that is not in the map returns the shared UNKNOWN instance rather than null, so
        // callers can read fields without a null check.
        DeviceModel m = byId.get(deviceId);
        return m != null ? m : UNKNOWN;
    }

    /**
     * Reading the map directly gives false for an unknown id, the same answer UNKNOWN's isListed
     * would give.
     */
    public static boolean isListed(int deviceId) {
        DeviceModel d = byId.get(deviceId);
        return d != null && d.isListed;
    }

    public static Collection<DeviceModel> all() {
        // Returns the list that backs the registry, in registration order, not a copy.
        return models;
    }
}
