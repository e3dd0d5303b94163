/*
 * Serializes UUID values for the JSON output layer. A UUID is written either as 16 raw bytes
 * through the binary writer or as the standard 36-character hex string with dashes.
 */
package app.core;

import java.util.UUID;

public final class UuidTypeAdapter extends BaseSerializer {
    private static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    @Override
    public final boolean isNullValue(Object value) {
        UUID uuid = (UUID) value;
        // Null, or a UUID whose two halves are both zero, is reported as a null value.
        return uuid == null || (uuid.getLeastSignificantBits() == 0 && uuid.getMostSignificantBits() == 0L);
    }

    public UuidTypeAdapter() {
        super(UUID.class);
    }

    @Override
    public final void write(Object value, JsonOutput output, SerializerContext context) {
        UUID uuid = (UUID) value;
        // Binary is used only when the output can write binary natively and is not a
        // JsonWriterSubclass; every other output gets the text form.
        if (output.canWriteBinaryNatively() && !(output instanceof JsonWriterSubclass)) {
            // The 16 bytes hold the most significant long and then the least significant long,
            // each big-endian.
            byte[] bytes = new byte[16];
            long mostSigBits = uuid.getMostSignificantBits();
            long leastSigBits = uuid.getLeastSignificantBits();
            writeIntBytes((int) (mostSigBits >> 32), bytes, 0);
            writeIntBytes((int) mostSigBits, bytes, 4);
            writeIntBytes((int) (leastSigBits >> 32), bytes, 8);
            writeIntBytes((int) leastSigBits, bytes, 12);
            output.writeBinary(ByteEncoding.getBase64Variant(), bytes, 0, 16);
            return;
        }
        // Hex groups are 8-4-4-4-12 digits with dashes at 8, 13, 18 and 23. For example, most bits
        // 0x123e4567e89b12d3 fill chars 0–7 with 123e4567, 9–12 with e89b and 14–17 with 12d3.
        char[] chars = new char[36];
        long mostSigBits = uuid.getMostSignificantBits();
        int i = (int) (mostSigBits >> 32);
        writeHexQuad(i >> 16, chars, 0);
        writeHexQuad(i, chars, 4);
        chars[8] = '-';
        int i2 = (int) mostSigBits;
        writeHexQuad(i2 >>> 16, chars, 9);
        chars[13] = '-';
        writeHexQuad(i2, chars, 14);
        chars[18] = '-';
        long leastSigBits = uuid.getLeastSignificantBits();
        writeHexQuad((int) (leastSigBits >>> 48), chars, 19);
        chars[23] = '-';
        writeHexQuad((int) (leastSigBits >>> 32), chars, 24);
        int i3 = (int) leastSigBits;
        writeHexQuad(i3 >> 16, chars, 28);
        writeHexQuad(i3, chars, 32);
        output.writeString(chars, 0, 36);
    }

    // Writes the low 16 bits of value as four hex digits starting at offset.
    private static void writeHexQuad(int value, char[] buffer, int offset) {
        // Each nibble is masked with 15, so sign bits from a signed shift never reach the output.
        buffer[offset] = HEX_DIGITS[(value >> 12) & 15];
        int i3 = offset + 1;
        buffer[i3] = HEX_DIGITS[(value >> 8) & 15];
        int i4 = i3 + 1;
        buffer[i4] = HEX_DIGITS[(value >> 4) & 15];
        buffer[i4 + 1] = HEX_DIGITS[value & 15];
    }

    // Writes value big-endian into four bytes starting at offset.
    private static final void writeIntBytes(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >> 24);
        int i3 = offset + 1;
        buffer[i3] = (byte) (value >> 16);
        int i4 = i3 + 1;
        buffer[i4] = (byte) (value >> 8);
        buffer[i4 + 1] = (byte) value;
    }
}
