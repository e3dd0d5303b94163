package app.core;

/**
 * The unit systems that the user chooses in the settings, and the display unit that each choice
 * gives a unit category. Categories are UnitTable.getPrimaryUnit codes; the display unit codes
 * returned are those that UnitTable.getUnitFactor and the unit names are keyed by.
 */
public abstract class Units {
    public enum UnitSystem {
        metric, english
    }

    public enum Temperature {
        Celsius, Fahrenheit
    }

    public enum Pressure {
        Bar, Psi, KiloPascal
    }

    public abstract UnitSystem getGeneralUnits();

    public abstract Temperature getTemperatureUnits();

    public abstract Pressure getPressureUnits();

    /**
     * Display unit for a unit category. Distance, altitude, travel and speed follow the general
     * unit system, temperature and pressure their own choices; every other category is shown in
     * its own unit. The sign flag (bit 31) of the category is not carried over.
     */
    public final int getUnitType(int unit) {
        final boolean english = getGeneralUnits() == UnitSystem.english;
        switch (unit & 0x7FFF) {
            case 2:
                // distance: km or miles
                return english ? 6 : 5;
            case 3:
                // altitude: m or ft
                return english ? 8 : 3;
            case 4:
                // travel: mm or inches
                return english ? 43 : 44;
            case 5:
                // speed: km/h or mph
                return english ? 10 : 9;
            case 7:
                return getTemperatureUnits() == Temperature.Fahrenheit ? 15 : 7;
            case 10:
                switch (getPressureUnits()) {
                    case Psi:
                        return 18;
                    case KiloPascal:
                        return 27;
                    default:
                        return 19;
                }
            case 6:
            case 8:
            case 11:
                // percent, engine speed and angle as they are (codes 6, 8 and 11 of the factor
                // table are miles, feet and knots)
                return 0;
            case 21:
                // position: stored in 1/6,000,000 of a degree, shown in degrees
                return 30;
            default:
                return unit & 0x7FFF;
        }
    }
}
