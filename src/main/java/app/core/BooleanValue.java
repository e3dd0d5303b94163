/*
 * Boolean JSON node with exactly two instances, TRUE and FALSE, reached through getTrue and
 * getFalse since the constructor is private; it converts to text, numbers and JSON output.
 */
package app.core;

public final class BooleanValue extends BaseValue {
    private static BooleanValue FALSE = new BooleanValue(false);
    private static BooleanValue TRUE = new BooleanValue(true);
    private final boolean value;

    @Override
    public final JsonType getType() {
        return JsonType.BOOLEAN;
    }

    public static BooleanValue getTrue() {
        return TRUE;
    }

    public static BooleanValue getFalse() {
        return FALSE;
    }

    private BooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public final String asString() {
        return this.value ? "true" : "false";
    }

    @Override
    public final boolean getValue() {
        return this.value;
    }

    @Override
    public final boolean asBoolean() {
        return this.value;
    }

    @Override
    public final int asInt() {
        // true maps to 1 and false to 0, here and in asLong and asDouble.
        return this.value ? 1 : 0;
    }

    @Override
    public final long asLong() {
        return this.value ? 1 : 0;
    }

    @Override
    public final double asDouble() {
        return this.value ? 1.0d : 0.0d;
    }

    @Override
    public final void writeTo(JsonGenerator gen, SerializerProvider provider) {
        gen.writeBoolean(this.value);
    }

    @Override
    public final boolean equals(Object o) {
        // Compares the stored flag rather than identity, though with only the two shared instances
        // both give the same answer.
        return o == this || (o != null && (o instanceof BooleanValue) && this.value == ((BooleanValue) o).value);
    }
}
