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
}
