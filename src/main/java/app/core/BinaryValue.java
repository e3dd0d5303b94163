/*
 * Holds a byte array as a JSON binary node: wrap maps null to null and any empty array to one
 * shared instance, the text forms go through ByteEncoding, and writeTo emits Base64 with the
 * variant from the provider's mapper config.
 */
package app.core;

import java.util.Arrays;

public final class BinaryValue extends BaseValue {
    private static BinaryValue EMPTY = new BinaryValue(new byte[0]);
    private byte[] bytes;

    @Override
    public final JsonType getType() {
        return JsonType.BINARY;
    }

    public static BinaryValue wrap(byte[] bytes) {
        return bytes == null ? null : bytes.length == 0 ? EMPTY : new BinaryValue(bytes);
    }

    private BinaryValue(byte[] bytes) {
        // The array is kept as given, so later changes by the caller show through.
        this.bytes = bytes;
    }

    @Override
    public final String asString() {
        return ByteEncoding.getInstance().encode(this.bytes, false);
    }

    @Override
    public final void writeTo(JsonGenerator gen, SerializerProvider provider) {
        gen.writeBinary(provider.getMapperConfig().getBase64Variant(), this.bytes, 0, this.bytes.length);
    }

    @Override
    public final boolean equals(Object o) {
        return o == this || (o != null && (o instanceof BinaryValue) && Arrays.equals(((BinaryValue) o).bytes, this.bytes));
    }

    @Override
    public final int hashCode() {
        // Uses only the length, which stays consistent with equals since equal arrays have equal
        // length.
        return this.bytes == null ? -1 : this.bytes.length;
    }

    @Override
    public final String toString() {
        return ByteEncoding.getInstance().encode(this.bytes, true);
    }
}
