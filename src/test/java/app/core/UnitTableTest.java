package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitTableTest {

    @Test
    public void storedValuesAreThousandthsExceptThePlainCodesAndTheNoValueMarker() {
        assertEquals(12.345, UnitTable.decodeValue(0, 12345), 1e-9);
        assertEquals(12345.0, UnitTable.decodeValue(30002, 12345), 1e-9);
        // the flag bit above the low 15 bits does not change the code
        assertEquals(12345.0, UnitTable.decodeValue(30003 | 0x8000, 12345), 1e-9);
        assertTrue(Double.isNaN(UnitTable.decodeValue(0, Integer.MAX_VALUE)));
        assertEquals(Integer.MAX_VALUE, UnitTable.encodeInt(Double.NaN));
        assertEquals(1235, UnitTable.encodeInt(1.2345));
        assertEquals(-2.5, UnitTable.decodeLong(UnitTable.encodeLong(-2.5)), 1e-9);
        assertTrue(Double.isNaN(UnitTable.decodeLong(Long.MAX_VALUE)));
    }

    @Test
    public void engineSpeedAndPercentAreShownAsTheyAreWhileTheSameCodesAsDisplayUnitsAreFeetAndMiles() {
        for (Units.UnitSystem system : Units.UnitSystem.values()) {
            Units units = new Units() {
                public UnitSystem getGeneralUnits() { return system; }
                public Temperature getTemperatureUnits() { return Temperature.Celsius; }
                public Pressure getPressureUnits() { return Pressure.Bar; }
            };
            // engine speed (category 8) and throttle (category 6) of the OBD adapter
            assertEquals(3000, UnitTable.toDisplayUnit(3000, units.getUnitType(UnitTable.getPrimaryUnit(10024))), 1e-9);
            assertEquals(40, UnitTable.toDisplayUnit(40, units.getUnitType(UnitTable.getPrimaryUnit(10025))), 1e-9);
            // distance (category 2) and altitude (3) in miles and feet
            assertEquals(system == Units.UnitSystem.english ? 1.0 : 1.609344,
                    UnitTable.toDisplayUnit(1609.344, units.getUnitType(2)), 1e-6);
            assertEquals(system == Units.UnitSystem.english ? 3.2808399 : 1.0, UnitTable.toDisplayUnit(1, units.getUnitType(3)), 1e-6);
        }
    }
}
