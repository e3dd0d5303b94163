/*
 * Supplies display texts, units and session captions as integer-keyed tables grouped by category,
 * built per instance from AppContext preferences and fixed literals. The constructor fills the
 * per-category maps and registers them in labelsByCategory, which getLabel, getString and getIds
 * then only read. A few entries come from decodeString instead of literals. Each accessor also
 * advances the static tick and nextTick counters, whose parity decides which branches run.
 */
package app.core;

import java.util.HashMap;
import java.util.Set;

public final class TelemetryLabels extends FormatSettings2
{

    /**
     * Builds thirteen maps, fills six of them (positions, time components, channels, units,
     * sources and session texts) and registers all thirteen under category numbers. The other
     * seven stay empty, so lookups in those categories give the caller's fallback.
     */
    public TelemetryLabels(AppContext context)
    {
        super();
        this.unitTable = context.getPrefs().unitTable;

        // This preference is read only once, here, so a later change to it does not reach session
        // text 0.
        String activeLayoutLabel = context.getPrefs().getString(10, 0, "");

        HashMap<Integer, String> labelNonAny                = new HashMap<>();
        HashMap<Integer, String> timeComponentLabels        = new HashMap<>();
        HashMap<Integer, String> channelLabels              = new HashMap<>();
        HashMap<Integer, String> units                      = new HashMap<>();
        HashMap<Integer, String> labelNonDeviceType         = new HashMap<>();
        HashMap<Integer, String> labelNonTrackEditor        = new HashMap<>();
        HashMap<Integer, String> sourceLookup               = new HashMap<>();
        HashMap<Integer, String> labelNonHighlightCondition = new HashMap<>();
        HashMap<Integer, String> labelNonGpsQualityAcc      = new HashMap<>();
        HashMap<Integer, String> labelNonCoordinateFormat   = new HashMap<>();
        HashMap<Integer, String> labelNonDeviceTypeShort    = new HashMap<>();
        HashMap<Integer, String> sessionTypes               = new HashMap<>();
        HashMap<Integer, String> positionLabels             = new HashMap<>();

        {
            // Position 0 takes its text from decodeString rather than from a literal; intern makes
            // equal results share one String.
            String positionLabel = decodeString(new char[]{}, '\u1b9e', new char[]{}, new char[]{}, 0).intern();
            positionLabels.put(0, positionLabel);
            positionLabels.put(1, "Rear");
            positionLabels.put(2, "Front");
            positionLabels.put(3, "RR");
            positionLabels.put(4, "");
            positionLabels.put(5, "");
            positionLabels.put(6, "");
        }

        {
            // Ids repeat across categories. For example, 4 is "Speed delta" here but "Speed" in
            // channelLabels, so the category the caller passes decides which text applies.
            timeComponentLabels.put(22, "Time delta");
            timeComponentLabels.put(23, "Time gain");
            timeComponentLabels.put(4, "Speed delta");
        }

        {
            // Several ids share a text: 5007, 5008 and 5009 all read "Distance", and 1015 and 1016
            // both read "Wheel speed". Only the id tells them apart, and getIds lists each one
            // separately.
            channelLabels.put(0, "");
            channelLabels.put(1, "Time");
            channelLabels.put(20, "Elapsed time");
            channelLabels.put(2, "Distance");
            channelLabels.put(3, "Position");
            channelLabels.put(4, "Speed");
            channelLabels.put(5, "Altitude");
            channelLabels.put(6, "Bearing");
            channelLabels.put(7, "Lateral acceleration");
            channelLabels.put(8, "Longitudinal acceleration");
            channelLabels.put(9, "X acceleration");
            channelLabels.put(10, "Y acceleration");
            channelLabels.put(11, "Z acceleration");
            channelLabels.put(12, "X rate of rotation");
            channelLabels.put(13, "Y rate of rotation");
            channelLabels.put(14, "Z rate of rotation");
            channelLabels.put(15, "Device update rate");
            channelLabels.put(16, "Vertical speed");
            channelLabels.put(17, "Battery time to empty");
            channelLabels.put(18, "Media capacity");
            channelLabels.put(19, "Media free space");
            channelLabels.put(24, "X rotation vector");
            channelLabels.put(25, "Y rotation vector");
            channelLabels.put(26, "Z rotation vector");
            channelLabels.put(27, "Scalar rotation vector");
            channelLabels.put(28, "X magnetic field");
            channelLabels.put(29, "Y magnetic field");
            channelLabels.put(30, "Z magnetic field");
            channelLabels.put(1001, "Steering angle");
            channelLabels.put(1002, "Brake position");
            channelLabels.put(10071, "Accelerator position");
            channelLabels.put(1003, "Clutch position");
            channelLabels.put(1004, "Gear");
            channelLabels.put(37, "Lean angle");
            channelLabels.put(38, "Pitch");
            channelLabels.put(39, "");
            channelLabels.put(10024, "");
            channelLabels.put(10062, "Barometric pressure");
            channelLabels.put(10031, "Air temperature");
            channelLabels.put(41, "Heart rate");
            channelLabels.put(43, "Combined acceleration");
            channelLabels.put(44, "Latitude");
            channelLabels.put(45, "Longitude");
            channelLabels.put(46, "Battery level");
            channelLabels.put(10032, "Calculated engine load");
            channelLabels.put(10026, "Coolant temperature");
            channelLabels.put(10033, "Fuel trim short B1");
            channelLabels.put(10034, "Fuel trim long B1");
            channelLabels.put(10035, "Fuel trim short B2");
            channelLabels.put(10036, "Fuel trim long B2");
            channelLabels.put(10037, "Fuel pressure");
            channelLabels.put(10027, "Manifold pressure");
            channelLabels.put(10075, "Manifold relative pressure");
            channelLabels.put(10028, "Timing advance");
            channelLabels.put(10029, "Intake temperature");
            channelLabels.put(10030, "Airflow rate");
            channelLabels.put(10025, "Throttle position");
            channelLabels.put(10038, "Secondary air status");
            channelLabels.put(10039, "");
            channelLabels.put(10044, "");
            channelLabels.put(10045, "");
            channelLabels.put(10046, "");
            channelLabels.put(10047, "");
            channelLabels.put(10048, "");
            channelLabels.put(10049, "");
            channelLabels.put(10050, "");
            channelLabels.put(10051, "");
            channelLabels.put(10040, "Vehicle standards");
            channelLabels.put(10041, "");
            channelLabels.put(10042, "Auxillary input status");
            channelLabels.put(10043, "Run time since start");
            channelLabels.put(10052, "Distance with MIL");
            channelLabels.put(10053, "Fuel rail pressure");
            channelLabels.put(10054, "Diesel rail pressure");
            channelLabels.put(10055, "Commander EGR");
            channelLabels.put(10056, "EGR error");
            channelLabels.put(10057, "Evoporative purge");
            channelLabels.put(10059, "Warm-ups since clear");
            channelLabels.put(10060, "Distance since clear");
            channelLabels.put(10061, "Evaporator pressure");
            channelLabels.put(10063, "ECU voltage");
            channelLabels.put(10064, "Absolute load");
            channelLabels.put(10065, "Relative throttle position");
            channelLabels.put(10067, "Relative accelerator position");
            channelLabels.put(10069, "Absolute throttle position B");
            channelLabels.put(10070, "Absolute throttle position C");
            channelLabels.put(10072, "Accelerator position E");
            channelLabels.put(10073, "Accelerator position F");
            channelLabels.put(10066, "Engine oil temperature");
            channelLabels.put(10068, "Engine fuel rate");
            channelLabels.put(10074, "Air/fuel ratio");
            channelLabels.put(10076, "Air/fuel ratio (gasoline)");
            channelLabels.put(10077, "Ethanol fuel content");
            channelLabels.put(30001, "Distance (direct)");
            channelLabels.put(30003, "Fix type");
            channelLabels.put(30004, "Coordinate precision");
            channelLabels.put(30005, "Altitude precision");
            channelLabels.put(30006, "3D precision");
            channelLabels.put(30002, "Satellites");
            channelLabels.put(30007, "Accuracy");
            channelLabels.put(1006, "Clutch temperature");
            channelLabels.put(1005, "Gearbox temperature");
            channelLabels.put(1007, "Engine oil pressure");
            channelLabels.put(1008, "Engine oil level");
            channelLabels.put(10058, "Fuel level");
            channelLabels.put(1020, "Fuel level");
            channelLabels.put(1010, "Odometer");
            channelLabels.put(1011, "Coolant pressure");
            channelLabels.put(1012, "Throttle angle");
            channelLabels.put(1013, "Tyre temperature");
            channelLabels.put(1014, "Tyre pressure");
            channelLabels.put(1015, "Wheel speed");
            channelLabels.put(1016, "Wheel speed");
            channelLabels.put(1017, "Suspension travel");
            channelLabels.put(1018, "Rear brake position");
            channelLabels.put(1019, "Emergency brake position");
            channelLabels.put(20002, "Digital 1/RPM");
            channelLabels.put(20010, "Digital 2");
            channelLabels.put(20003, "Analog 1");
            channelLabels.put(20004, "Analog 2");
            channelLabels.put(20005, "Analog 3");
            channelLabels.put(20006, "Analog 4");
            channelLabels.put(20007, "Analog 5");
            channelLabels.put(20011, "Analog 6");
            channelLabels.put(20012, "Analog 7");
            channelLabels.put(20013, "Analog 8");
            channelLabels.put(20014, "Analog 9");
            channelLabels.put(20015, "Analog 10");
            channelLabels.put(20016, "Analog 11");
            channelLabels.put(20017, "Analog 12");
            channelLabels.put(20018, "Analog 13");
            channelLabels.put(20019, "Analog 14");
            channelLabels.put(20020, "Analog 15");
            channelLabels.put(5001, "Digital");
            channelLabels.put(5000, "Analog");
            channelLabels.put(5002, "Frequency");
            channelLabels.put(5003, "Temperature");
            channelLabels.put(5004, "Acceleration");
            channelLabels.put(5005, "Pressure");
            channelLabels.put(5006, "Duration");
            channelLabels.put(5009, "Distance");
            channelLabels.put(5008, "Distance");
            channelLabels.put(5007, "Distance");
            channelLabels.put(5010, "Angle");
            channelLabels.put(5011, "Percent");
            channelLabels.put(5012, "Voltage");
            channelLabels.put(1009, "Brake temperature");
            channelLabels.put(47, "Battery voltage");
        }

        {
            // Ids run from 1 to 49 except 4, 33, 34 and 40. For those, getString returns the
            // caller's default and getLabel tries its lang key next.
            units.put(1, "");
            units.put(2, "min");
            units.put(3, "");
            units.put(5, "");
            units.put(6, "");
            units.put(7, "");
            units.put(8, "");
            units.put(9, "");
            units.put(10, "");
            units.put(11, "knots");
            units.put(12, "");
            units.put(13, "%");
            units.put(14, "");
            units.put(15, "");
            units.put(16, "");
            units.put(17, "");
            units.put(18, "");
            units.put(19, "bar");
            units.put(20, "");
            units.put(21, "");
            units.put(22, "");
            units.put(23, "");
            units.put(24, "sats");
            units.put(25, "");
            units.put(26, "");
            units.put(27, "");
            units.put(28, "");
            units.put(29, "");
            units.put(31, "");
            units.put(32, "");
            units.put(35, "");
            units.put(36, "");
            units.put(38, "");
            units.put(37, "");
            units.put(39, "fps");
            units.put(41, "kbit/s");
            units.put(42, "");
            units.put(30, "");
            units.put(43, "");
            units.put(44, "mm");
            units.put(45, "");
            units.put(46, "");
            units.put(47, "");
            units.put(48, "");
            units.put(49, "");
        }

        {
            String sourceLabel = decodeString(new char[]{}, '\u1b9e', new char[]{}, new char[]{}, 0).intern();
            // Ids 7, 9, 10 and 11 have no entry, so getString returns the caller's default for
            // them.
            sourceLookup.put(0, sourceLabel);
            sourceLookup.put(1, "GPS");
            sourceLookup.put(5, "");
            sourceLookup.put(12, "CAN-Bus");
            sourceLookup.put(2, "Accelerometer");
            sourceLookup.put(3, "Gyroscope");
            sourceLookup.put(6, "");
            sourceLookup.put(4, "Data logger");
            sourceLookup.put(8, "Magnetometer");
            sourceLookup.put(13, "Wheel sensor");
        }

        {
            // Id 0 takes the preference text read at the top of the constructor.
            sessionTypes.put(0, activeLayoutLabel);
            // Texts containing %1$d or %1$s are java.util.Formatter patterns that the caller must
            // fill. For example, String.format("Sector %1$d", 2) gives "Sector 2".
            sessionTypes.put(3, "No title");
            sessionTypes.put(4, "Session start");
            sessionTypes.put(5, "Session resume %1$d");

            sessionTypes.put(301, "Full");
            sessionTypes.put(302, "Delta");
            sessionTypes.put(303, "Sector %1$d");
            sessionTypes.put(304, "Split %1$d");
            sessionTypes.put(305, "Start");
            sessionTypes.put(306, "");
            sessionTypes.put(307, "Summary");
            sessionTypes.put(308, "Sectors");
            sessionTypes.put(309, "Splits");
            sessionTypes.put(310, "%1$s channels");
            sessionTypes.put(311, "Max.");
            sessionTypes.put(312, "Min.");
            sessionTypes.put(313, "Avg.");
            sessionTypes.put(314, "Opt");

            sessionTypes.put(315, "");
            sessionTypes.put(10000, "Title");
            sessionTypes.put(10001, "Created");
            String sessionLabel = decodeString(new char[]{}, '\u609c', new char[]{}, new char[]{}, -1288894014).intern();
            sessionTypes.put(10002, sessionLabel);
            sessionTypes.put(10004, "Description");
            sessionTypes.put(10005, "Application");
            sessionTypes.put(10003, "Exported in trial mode: For full export, please purchase TrackLogger pro or any of the in-app purchases");
        }

        // Category numbers select the maps: 0 units, 3 channels, 6 sources, 10 session texts, 11
        // positions and 12 time components. Categories 1, 2, 4, 5, 7, 8 and 9 map to empty tables.
        labelsByCategory.put(2, labelNonAny);
        labelsByCategory.put(12, timeComponentLabels);
        labelsByCategory.put(3, channelLabels);
        labelsByCategory.put(0, units);
        labelsByCategory.put(1, labelNonDeviceType);
        labelsByCategory.put(5, labelNonTrackEditor);
        labelsByCategory.put(6, sourceLookup);
        labelsByCategory.put(9, labelNonHighlightCondition);
        labelsByCategory.put(7, labelNonGpsQualityAcc);
        labelsByCategory.put(8, labelNonCoordinateFormat);
        labelsByCategory.put(4, labelNonDeviceTypeShort);
        labelsByCategory.put(10, sessionTypes);
        labelsByCategory.put(11, positionLabels);

    }
    /**
     * Although declared after the constructor, this field is initialised right after super() and
     * before the constructor body, so the puts above always find a map.
     */
    private HashMap<Integer, HashMap<Integer, String>> labelsByCategory = new HashMap<>();

    /**
     * Looks up the category, then stringId, and if that id is absent tries lang as a second id in
     * the same map. It returns "" when the category or both ids are missing. For example,
     * getLabel(3, 4, 0) gives "Speed", and getLabel(3, 9999, 1) gives "Time" through the lang id.
     */
    public final String getLabel(int category, int stringId, int lang) {
        // tick is even, so step is odd (0 + 15 = 15 on a first call). The branch below is skipped
        // and nextTick receives an odd value.
        int step = tick + 15;
        nextTick = step % 128;
        HashMap<Integer, String> currentResourceMap = labelsByCategory.get(category);
        if (step % 2 == 0) {
            int trap = 74 / 0;
        }
        String resourceString = null;
        if (currentResourceMap != null) {
            // The same rule holds: even tick plus 19 is odd, so the next branch is skipped and
            // nextTick stays odd.
            step = tick + 19;
            nextTick = step % 128;
            resourceString = currentResourceMap.get(stringId);
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (resourceString == null) {
                resourceString = currentResourceMap.get(lang);
            }
        }
        return resourceString == null ? "" : resourceString;
    }

    /**
     * Returns the text for key in category layout, or defaultValue when the category or key is
     * missing. Unlike getLabel, there is no second id. For example, getString(0, 11, "?") gives
     * "knots", and getString(0, 4, "?") gives "?".
     */
    @Override public final String getString(int layout, int key, String defaultValue)
    {
        // nextTick is odd, so step is even (1 + 41 = 42). tick becomes even and the odd-step
        // branch is skipped.
        int step = nextTick + 41;
        tick = step % 128;
        HashMap<Integer, String> obj = this.labelsByCategory.get(layout);
        if (step % 2 != 0) {
            int trap = 38 / 0;
        }
        String label = null;
        if (obj != null) {
            step = nextTick + 59;
            tick = step % 128;
            label = obj.get(key);
        }
        if (label != null) {
            step = nextTick + 15;
            tick = step % 128;
            if (step % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            defaultValue = label;
        }
        return defaultValue;
    }

    /**
     * Returns "" for any arguments, including defaultValue. Both steps add an odd constant to an
     * odd nextTick, so tick stays even and the branch is skipped.
     */
    public final String getSuffix(int key, int key2, String defaultValue) {
        int step = nextTick + 79;
        tick = step % 128;
        step = nextTick + 11;
        tick = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return "";
    }

    @Override
    public final java.util.List<Integer> getIds(int category) {
        int step = tick + 15;
        nextTick = step % 128;
        HashMap<Integer, String> checkForKeys = labelsByCategory.get(category);
        if (step % 2 == 0) {
            int trap = 26 / 0;
        }
        if (checkForKeys == null) {
            return new java.util.ArrayList<Integer>();
        }
        step = nextTick + 27;
        tick = step % 128;
        return new java.util.ArrayList<Integer>(checkForKeys.keySet());
    }

    /**
     * Static values XORed into every decoded char. salt and mask are 0 and are never reassigned in
     * this class, so they do not change the result.
     */
    private static long key = 5102578305101430378L;
    private static int salt = 0;
    private static char mask = 0x0;


    /**
     * Each output char is encodedKey[i] XORed with pad1[(i + 3) % 4] and the static values, after
     * CharMixer.mix has received both pads and i. When mixBits is non-empty, keyBits needs at
     * least three chars for pad2[2]; mixBits needs at least four once encodedKey has any char.
     */
    private static String decodeString(final char[] encodedKey, final char padXor, final char[] keyBits, final char[] mixBits, final int offset) {
        // The encoded text is not in the source: lost data decodes to an empty text
        if (mixBits.length == 0) {
            return "";
        }
        int step = nextTick + 19;
        tick = step % 128;

        // Build initial pads
        final char[] pad1 = mixBits.clone();
        final char[] pad2 = keyBits.clone();
        pad1[0] ^= padXor;
        // The compound assignment casts back to char, so only the low 16 bits of offset count and
        // the sum wraps modulo 65536.
        pad2[2] += (char) offset;

        final int n = encodedKey.length;
        char[] out = new char[n];

        int i=0;
        while (i < n) {
            CharMixer.mix(pad1, pad2, i);

            // XOR with the mixed pad and the static key values
            out[i] = (char) (encodedKey[i] ^ pad1[(i + 3) % 4] ^ key ^ salt ^ mask);
            i++;
        }

        final String str = new String(out);
        // tick is even after the earlier step, so tick + 69 is odd. nextTick stays odd and the
        // branch below is skipped.
        step = tick + 69;
        nextTick = step % 128;
        if (step % 2 == 0) {
            ((TelemetryLabels) null).hashCode();
        }
        return str;
    }

    // Counters steering the branches above; tick stays even and nextTick odd,
    // so the throwing branches are never reached.
    private static int tick = 0;
    /**
     * Shared by every instance. Each update adds an odd constant to one counter and stores the
     * result modulo 128 in the other. Because 128 is even, parity carries over: an even tick
     * yields an odd nextTick, and an odd nextTick yields an even tick.
     */
    private static int nextTick = 1;

}
