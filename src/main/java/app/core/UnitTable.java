package app.core;

import java.util.HashMap;

/**
 * Static lookup tables and conversions between stored and display values. Stored scalars are ints
 * or longs holding the value times 1000, with the type's maximum value as the marker for NaN.
 */
public final class UnitTable {
    private static final double scaleFactor = 1.6666666666666668e-07;
    /**
     * Keyed by a code masked to its low 15 bits. Every key here, up to 30007, fits below 0x7FFF,
     * so masking never merges two entries.
     */
    private static final HashMap<Integer, Integer> primaryUnits = new HashMap<>();
    /**
     * Every key here also has an entry in primaryUnits. Codes without a secondary entry resolve to
     * 0 in getSecondaryUnit.
     */
    private static final HashMap<Integer, Integer> secondaryUnits = new HashMap<>();

    static {
        // Each key is put once per map, so no later line overrides an earlier one and the order of
        // these lines carries no meaning.
        primaryUnits.put((int)              1, (int) 32);
        primaryUnits.put((int)             20, (int)  1);
        primaryUnits.put((int)              2, (int)  2);
        primaryUnits.put((int)              3, (int) 21);
        primaryUnits.put((int)              4, (int)  5);
        primaryUnits.put((int)              5, (int)  3);
        primaryUnits.put((int)              6, (int) 11);
        primaryUnits.put((int)              7, (int) 17);
        primaryUnits.put((int)              8, (int) 17);
        primaryUnits.put((int)              9, (int) 17);
        primaryUnits.put((int)             10, (int) 17);
        primaryUnits.put((int)             11, (int) 17);
        primaryUnits.put((int)             12, (int) 22);
        primaryUnits.put((int)             13, (int) 22);
        primaryUnits.put((int)             14, (int) 22);
        primaryUnits.put((int)             15, (int) 18);
        primaryUnits.put((int)             16, (int)  5);
        primaryUnits.put((int)             17, (int)  1);
        primaryUnits.put((int)             18, (int) 23);
        primaryUnits.put((int)             19, (int) 23);
        primaryUnits.put((int)             22, (int) 30);
        primaryUnits.put((int)             23, (int) 31);
        primaryUnits.put((int)             24, (int) 19);
        primaryUnits.put((int)             25, (int) 19);
        primaryUnits.put((int)             26, (int) 19);
        primaryUnits.put((int)             27, (int) 19);
        primaryUnits.put((int)             28, (int) 27);
        primaryUnits.put((int)             29, (int) 27);
        primaryUnits.put((int)             30, (int) 27);
        primaryUnits.put((int)             37, (int) 11);
        primaryUnits.put((int)             38, (int) 11);
        primaryUnits.put((int)             39, (int) 11);
        primaryUnits.put((int)             41, (int) 28);
        primaryUnits.put((int)             43, (int) 17);
        primaryUnits.put((int)             44, (int) 21);
        primaryUnits.put((int)             45, (int) 21);
        primaryUnits.put((int)             46, (int)  6);
        primaryUnits.put((int)          10031, (int)  7);
        secondaryUnits.put((int)        10031, (int)  8);
        primaryUnits.put((int)          10062, (int) 10);
        secondaryUnits.put((int)        10062, (int)  8);
        primaryUnits.put((int)             47, (int) 14);
        primaryUnits.put((int)           5000, (int) 19);
        primaryUnits.put((int)           5001, (int) 20);
        primaryUnits.put((int)           5002, (int) 18);
        primaryUnits.put((int)           5003, (int)  7);
        primaryUnits.put((int)           5004, (int) 17);
        primaryUnits.put((int)           5005, (int) 10);
        primaryUnits.put((int)           5006, (int)  1);
        primaryUnits.put((int)           5009, (int)  2);
        primaryUnits.put((int)           5008, (int)  3);
        primaryUnits.put((int)           5007, (int)  4);
        primaryUnits.put((int)           5010, (int) 11);
        primaryUnits.put((int)           5011, (int)  6);
        primaryUnits.put((int)           5012, (int) 14);
        primaryUnits.put((int)           5013, (int) 34);
        primaryUnits.put((int)           5014, (int) 33);
        primaryUnits.put((int)          10024, (int)  8);
        secondaryUnits.put((int)        10024, (int) 13);
        primaryUnits.put((int)           1001, (int) 11);
        secondaryUnits.put((int)         1001, (int)  4);
        primaryUnits.put((int)           1002, (int)  6);
        secondaryUnits.put((int)         1002, (int)  2);
        primaryUnits.put((int)           1003, (int)  6);
        secondaryUnits.put((int)         1003, (int)  3);
        primaryUnits.put((int)           1004, (int) 20);
        secondaryUnits.put((int)         1004, (int)  5);
        primaryUnits.put((int)           1005, (int)  7);
        primaryUnits.put((int)           1006, (int)  7);
        secondaryUnits.put((int)         1006, (int)  3);
        primaryUnits.put((int)          10026, (int)  7);
        secondaryUnits.put((int)        10026, (int) 11);
        primaryUnits.put((int)          10027, (int) 10);
        secondaryUnits.put((int)        10027, (int)  7);
        primaryUnits.put((int)          10075, (int) 10);
        secondaryUnits.put((int)        10075, (int)  7);
        primaryUnits.put((int)          10029, (int)  7);
        secondaryUnits.put((int)        10029, (int) 10);
        primaryUnits.put((int)          10066, (int)  7);
        secondaryUnits.put((int)        10066, (int)  9);
        primaryUnits.put((int)          10071, (int)  6);
        secondaryUnits.put((int)        10071, (int)  1);
        primaryUnits.put((int)          10025, (int)  6);
        secondaryUnits.put((int)        10025, (int)  1);
        primaryUnits.put((int)           1007, (int) 10);
        secondaryUnits.put((int)         1007, (int)  9);
        primaryUnits.put((int)          10037, (int) 10);
        secondaryUnits.put((int)        10037, (int) 12);
        primaryUnits.put((int)          10068, (int) 26);
        secondaryUnits.put((int)        10068, (int) 12);
        primaryUnits.put((int)          10030, (int) 12);
        secondaryUnits.put((int)        10030, (int) 10);
        primaryUnits.put((int)           1008, (int)  6);
        secondaryUnits.put((int)         1008, (int)  9);
        primaryUnits.put((int)          10058, (int)  6);
        secondaryUnits.put((int)        10058, (int) 12);
        primaryUnits.put((int)           1010, (int)  2);
        primaryUnits.put((int)          10028, (int) 11);
        primaryUnits.put((int)           1011, (int) 10);
        secondaryUnits.put((int)         1011, (int) 11);
        primaryUnits.put((int)           1012, (int) 11);
        secondaryUnits.put((int)         1012, (int)  1);
        primaryUnits.put((int)           1013, (int)  7);
        secondaryUnits.put((int)         1013, (int) 15);
        primaryUnits.put((int)           1014, (int) 10);
        secondaryUnits.put((int)         1014, (int) 15);
        primaryUnits.put((int)           1015, (int)  5);
        secondaryUnits.put((int)         1015, (int) 15);
        primaryUnits.put((int)           1016, (int) 18);
        secondaryUnits.put((int)         1016, (int) 15);
        primaryUnits.put((int)           1017, (int)  4);
        secondaryUnits.put((int)         1017, (int) 15);
        primaryUnits.put((int)           1018, (int)  6);
        secondaryUnits.put((int)         1018, (int)  2);
        primaryUnits.put((int)           1019, (int)  6);
        secondaryUnits.put((int)         1019, (int)  2);
        primaryUnits.put((int)           1009, (int)  7);
        secondaryUnits.put((int)         1009, (int)  2);
        primaryUnits.put((int)           1020, (int) 33);
        secondaryUnits.put((int)         1020, (int) 12);
        primaryUnits.put((int)          10032, (int)  6);
        secondaryUnits.put((int)        10032, (int)  6);
        primaryUnits.put((int)          10033, (int)  6);
        primaryUnits.put((int)          10034, (int)  6);
        primaryUnits.put((int)          10035, (int)  6);
        primaryUnits.put((int)          10036, (int)  6);
        primaryUnits.put((int)          10038, (int) 13);
        primaryUnits.put((int)          10039, (int) 13);
        primaryUnits.put((int)          10040, (int) 13);
        primaryUnits.put((int)          10041, (int) 13);
        primaryUnits.put((int)          10042, (int) 13);
        primaryUnits.put((int)          10043, (int)  1);
        primaryUnits.put((int)          10044, (int) 14);
        primaryUnits.put((int)          10045, (int) 14);
        primaryUnits.put((int)          10046, (int) 14);
        primaryUnits.put((int)          10047, (int) 14);
        primaryUnits.put((int)          10048, (int) 14);
        primaryUnits.put((int)          10049, (int) 14);
        primaryUnits.put((int)          10050, (int) 14);
        primaryUnits.put((int)          10051, (int) 14);
        primaryUnits.put((int)          10052, (int)  2);
        primaryUnits.put((int)          10053, (int) 10);
        secondaryUnits.put((int)        10053, (int) 12);
        primaryUnits.put((int)          10054, (int) 10);
        secondaryUnits.put((int)        10054, (int) 12);
        primaryUnits.put((int)          10055, (int)  6);
        primaryUnits.put((int)          10056, (int)  6);
        primaryUnits.put((int)          10057, (int)  6);
        primaryUnits.put((int)          10059, (int) 13);
        primaryUnits.put((int)          10060, (int)  2);
        primaryUnits.put((int)          10061, (int) 36);
        primaryUnits.put((int)          10063, (int) 14);
        primaryUnits.put((int)          10064, (int)  6);
        secondaryUnits.put((int)        10064, (int)  6);
        primaryUnits.put((int)          10065, (int)  6);
        secondaryUnits.put((int)        10065, (int)  1);
        primaryUnits.put((int)          10067, (int)  6);
        secondaryUnits.put((int)        10067, (int)  1);
        primaryUnits.put((int)          10069, (int)  6);
        secondaryUnits.put((int)        10069, (int)  1);
        primaryUnits.put((int)          10070, (int)  6);
        secondaryUnits.put((int)        10070, (int)  1);
        primaryUnits.put((int)          10072, (int)  6);
        secondaryUnits.put((int)        10072, (int)  1);
        primaryUnits.put((int)          10073, (int)  6);
        secondaryUnits.put((int)        10073, (int)  1);
        primaryUnits.put((int)          10074, (int) 29);
        secondaryUnits.put((int)        10074, (int) 14);
        primaryUnits.put((int)          10076, (int) 29);
        secondaryUnits.put((int)        10076, (int) 14);
        primaryUnits.put((int)          10077, (int)  6);
        primaryUnits.put((int)          20002, (int)  8);
        secondaryUnits.put((int)        20002, (int) 13);
        primaryUnits.put((int)          20010, (int) 20);
        primaryUnits.put((int)          20003, (int) 19);
        primaryUnits.put((int)          20004, (int) 19);
        primaryUnits.put((int)          20005, (int) 19);
        primaryUnits.put((int)          20006, (int) 19);
        primaryUnits.put((int)          20007, (int) 19);
        primaryUnits.put((int)          20011, (int) 19);
        primaryUnits.put((int)          20012, (int) 19);
        primaryUnits.put((int)          20013, (int) 19);
        primaryUnits.put((int)          20014, (int) 19);
        primaryUnits.put((int)          20015, (int) 19);
        primaryUnits.put((int)          20016, (int) 19);
        primaryUnits.put((int)          20017, (int) 19);
        primaryUnits.put((int)          20018, (int) 19);
        primaryUnits.put((int)          20019, (int) 19);
        primaryUnits.put((int)          20020, (int) 19);
        primaryUnits.put((int)          30001, (int)  2);
        primaryUnits.put((int)          30002, (int) 16);
        primaryUnits.put((int)          30004, (int) 15);
        primaryUnits.put((int)          30005, (int) 15);
        primaryUnits.put((int)          30006, (int) 15);
        primaryUnits.put((int)          30003, (int) 24);
        primaryUnits.put((int)          30007, (int)  3);
    }

    public static int getPrimaryUnit(int unit) {
        // Only the low 15 bits select the entry. Bits 15 to 30 are ignored, and bit 31 is copied
        // onto the result: 0x80000003 looks up key 3, giving 21 | 0x80000000. A miss returns plain
        // 0 without the flag.
        Number primary = primaryUnits.get(unit & 0x7FFF);
        return primary != null
                ? (unit & 0x80000000) != 0
                    ? primary.intValue() | 0x80000000
                    : primary.intValue()
                : 0;
    }

    public static int getSecondaryUnit(int unit) {
        // Uses the same 15-bit lookup as getPrimaryUnit, but bit 31 of the input is not carried
        // into the result.
        Number secondary = secondaryUnits.get(unit & 0x7FFF);
        return secondary != null ? secondary.intValue() : 0;
    }

    /**
     * The code is masked to 15 bits. byteArray matters only for code 4, where 43 gives 2 and
     * anything else gives 1. Unlisted codes, such as 9 and 13, fall to the default of 1.
     */
    public static int getArgCount(int unit, int byteArray) {
        int count = 0;
        switch (unit & 0x7FFF) {
            case  1 : count = 1; break;
            case  2 : count = 3; break;
            case  3 : count = 2; break;
            case  4 : count = byteArray == 43 ? 2 : 1; break;
            case  5 : count = 1; break;
            case  6 :
            case  7 :
            case  8 :
            case 12 :
            case 16 :
            case 20 :
            case 24 :
            case 25 :
            case 28 :
            case 32 : count = 0; break;
            case 10 : count = 1; break;
            case 11 : count = 1; break;
            case 14 : count = 2; break;
            case 15 : count = 2; break;
            case 17 : count = 2; break;
            case 18 : count = 1; break;
            case 19 : count = 1; break;
            case 21 : count = 5; break;
            case 22 : count = 1; break;
            case 23 : count = 2; break;
            case 26 : count = 2; break;
            case 27 : count = 1; break;
            case 29 : count = 2; break;
            case 30 : count = 2; break;
            case 31 : count = 2; break;
            case 36 : count = 2; break;
            default : count = 1; break;
        }
        return count;
    }

    /**
     * Uses the same masking and default of 1 as getArgCount. For every code and byteArray, the
     * result here never exceeds getArgCount for the same inputs; keep that true when editing
     * either switch.
     */
    public static int getOptionalArgCount(int unit, int byteArray) {
        int count = 0;
        switch (unit & 0x7FFF) {
            case  1 :
            case  3 :
            case  5 :
            case  6 :
            case  7 :
            case  8 :
            case 11 :
            case 12 :
            case 16 :
            case 20 :
            case 24 :
            case 25 :
            case 28 :
            case 32 : count = 0; break;
            case  2 : count = 1; break;
            case  4 : count = byteArray == 43 ? 1 : 0; break;
            case 10 : count = 1; break;
            case 14 : count = 1; break;
            case 15 : count = 2; break;
            case 17 : count = 1; break;
            case 18 : count = 1; break;
            case 19 : count = 1; break;
            case 21 : count = 5; break;
            case 22 : count = 1; break;
            case 23 : count = 2; break;
            case 26 : count = 2; break;
            case 27 : count = 1; break;
            case 29 : count = 2; break;
            case 30 : count = 2; break;
            case 31 : count = 1; break;
            case 36 : count = 2; break;
            default : count = 1; break;
        }
        return count;
    }

    /**
     * Multiplier from a stored value to a display value. Unlike the table lookups, the code is
     * compared without masking, so a code with bit 31 set falls to the default of 1.0. Only 36 and
     * 44 yield 1000.
     */
    static public double getUnitFactor(int unit) {
        double factor = 1000;

        switch (unit) {
            case  5 :
                factor = 0.001;
                break;
            case  6 :
                factor = 0.00062137119223733;
                break;
            case  8 :
                factor = 3.2808399;
                break;
            case  9 :
                factor = 3.6;
                break;
            case 10 :
                factor = 2.23693629;
                break;
            case 11 :
                factor = 1.943844492;
                break;
            case 15 :
                // Pairs with the offset 17.777... from getUnitOffset. A stored 0 displays as (0 +
                // 17.78) × 1.8 = 32, and a stored 100 as 212.
                factor = 1.8;
                break;
            case 18 :
                factor = 0.145037738;
                break;
            case 19 :
                factor = 0.01;
                break;
            case 25 :
                factor = 0.10197162129779283;
                break;
            case 27 :
                factor = 1.0;
                break;
            case 28 :
                // 0.0009765625 is exactly 1/1024, and code 29's 9.765625e-07 is 1/1024², so both
                // are exact in binary floating point.
                factor = 0.0009765625;
                break;
            case 29 :
                factor = 9.765625e-07;
                break;
            case 30 :
                // Equals 1/6,000,000, rounded to double precision.
                factor = 1.6666666666666668e-07;
                break;
            case 36 :
            case 44 :
                // these keep the initial factor of 1000
                break;
            case 38 :
                factor = 1609.3440000000103;
                break;
            case 43 :
                factor = 39.37007874015748;
                break;
            default :
                factor = 1.0;
                break;
        }

        return factor;
    }

    /**
     * Only code 15 has an offset. Every other code gets 0, so its conversion is a pure scaling.
     * Like getUnitFactor, the code is not masked.
     */
    static public double getUnitOffset(int unit) {
        double offset = 0.0;

        switch (unit) {
            case 15 :
                offset = 17.77777777777778;
                break;
        }
        return offset;
    }

    /**
     * Maps a 15-bit-masked unit code to a property type. Unlisted codes, including 9, 13, 19, 20
     * and 29, return 0. Codes 1 and 30 share type 1, and codes 2, 3 and 4 share type 7.
     */
    static public int getPropertyType(int unit) {
        int type = 0;
        switch (unit & 0x7FFF) {
            case  1 : type = 1 ; break;
            case 30 : type = 1 ; break;
            case  2 : type = 7 ; break;
            case  3 : type = 7 ; break;
            case  4 : type = 7 ; break;
            case  5 : type = 12 ; break;
            case  6 : type = 13 ; break;
            case  7 : type = 14 ; break;
            case  8 : type = 16 ; break;
            case 10 : type = 17 ; break;
            case 11 : type = 20 ; break;
            case 12 : type = 21 ; break;
            case 14 : type = 22 ; break;
            case 15 : type = 23 ; break;
            case 16 : type = 24 ; break;
            case 17 : type = 31 ; break;
            case 18 : type = 26 ; break;
            case 21 : type = 30 ; break;
            case 22 : type = 32 ; break;
            case 23 : type = 27 ; break;
            case 24 : type = 33 ; break;
            case 25 : type = 34 ; break;
            case 26 : type = 35 ; break;
            case 27 : type = 37 ; break;
            case 28 : type = 42 ; break;
            case 31 : type = 45 ; break;
            case 33 : type = 47 ; break;
            case 34 : type = 48 ; break;
        }

        return(type);
    }

    /**
     * 0x7fffffff means no value and yields NaN. After masking, codes 30002 and 30003 hold plain
     * integers. Every other code holds thousandths, so 12345 decodes to 12.345.
     */
    public static double decodeValue(int unit, int intValue) {
        if (intValue == 0x7fffffff) {
            return Double.NaN;
        }

        switch (unit & 0x7FFF) {
            case 30002 :
            case 30003 :
                return intValue;
            default:
                return intValue / 1000.0;
        }
    }

    public static double decodeScaled(int scaledValue) {
        // Code 0 is not one of the unscaled codes, so this always divides by 1000 unless the input
        // is the NaN marker.
        return decodeValue(0, scaledValue);
    }

    /**
     * Inverse of the scaled path of decodeValue: 1.2345 becomes round(1234.5) = 1235. The long
     * from Math.round is cast to int, so magnitudes beyond about 2147483.647 wrap rather than
     * saturate. Exactly 2147483.647 encodes to the NaN marker.
     */
    public static int encodeInt(double value) {
        return Double.isNaN(value) ? 0x7fffffff : (int) Math.round(value * 1000);
    }

    public static double decodeLong(long longValue) {
        // Long counterpart of decodeValue, with no unscaled codes. Long.MAX_VALUE marks no value.
        return (longValue == 0x7fffffffffffffffL
                ? Double.NaN
                : (longValue / 1000.0));
    }

    public static long encodeLong(double value) {
        // Math.round saturates at Long.MAX_VALUE for very large inputs and for positive infinity.
        // That is the NaN marker, so such values decode back as NaN.
        return Double.isNaN(value) ? 0x7fffffffffffffffL : Math.round(value * 1000);
    }

    public static double toDisplayUnit(double value, int unit) {
        // The offset is added before scaling, and toStorageUnit undoes both steps in reverse
        // order. The two functions are inverses apart from floating-point rounding.
        return (value + getUnitOffset(unit)) * getUnitFactor(unit);
    }

    public static double toStorageUnit(double value, int unit) {
        return value / getUnitFactor(unit) - getUnitOffset(unit);
    }

    /**
     * Counts the multiplications by 10 needed for value to reach one display unit, capped at 3.
     * With code 5 (factor 0.001) the threshold is 1000: 500 gives 1 and 2 gives 3. Zero or
     * negative values never reach a positive threshold, so they get 3. For code 15 the threshold
     * is 1/1.8 − 17.78 ≈ −17.2, so any value at or above it gets 0.
     */
    public static int getDecimalPlaces(double value, int unit) {
        // one display unit expressed in storage units
        double threshold = toStorageUnit(1.0, unit);

        int decimals = 0;
        while (value < threshold && decimals < 3) {
            value *= 10.0;
            ++decimals;
        }
        return decimals;
    }

    /*
        Smallest 1-2-5 step in display units, converted to storage units,
        that is not below the target.
    */
    public static double niceStep(double target, int unit) {
        // Only the factor is used here, never the offset. For code 15 the candidates are therefore
        // 1/1.8, 2/1.8, 5/1.8 and so on.
        double factor = getUnitFactor(unit);
        double above;

        double base = 1;
        int significantDigits = 1;
        // Candidates run 1, 2, 5, 10, 20, 50, ... display units. With code 5 and a target of 3000,
        // the loop tries 1000, 2000 and 5000, and returns 5000. A target at or below 1/factor, or
        // a NaN target, returns 1/factor without looping.
        for (above = base / factor; above < target; ) {
            switch (significantDigits) {
                case 1:
                    significantDigits = 2;
                    break;
                case 2:
                    significantDigits = 5;
                    break;
                default:
                    // base grows from 1 by repeated ×10, which stays exact, so this equality does
                    // match. The largest step ever returned is 5e9 display units, even when the
                    // target is larger.
                    if (base == 1e9) {
                        return above;
                    }
                    base *= 10;
                    significantDigits = 1;
                    break;
            }
            above = base * significantDigits / factor;
        }
        return above;
    }

}
