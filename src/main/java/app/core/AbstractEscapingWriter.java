/*
 * Holds the escaping settings that subclasses of the JSON generator read while writing text: the
 * escape table, optional custom escapes, an escape set, and a highest code point. The table
 * defaults to one shared table and is swapped whenever custom escapes are set. Turning on the
 * non-ASCII feature flag or calling escapeNonAscii sets the highest code to 127.
 */
package app.core;

public abstract class AbstractEscapingWriter extends BaseJsonGenerator {
    private static int[] DEFAULT_ESCAPES = JsonTables.getEscapeCharTable();
    protected final ByteUtils.Context context;
    protected ShapeData charEscapes;
    protected int[] escapeTable = DEFAULT_ESCAPES;
    protected SerializedValue escapeSet;
    protected int highestEscapeCode;

    public AbstractEscapingWriter(ByteUtils.Context context, int features, TreeCodec codec) {
        super(features, codec);
        this.escapeSet = ColorUtils.DEFAULT_VALUE;
        this.context = context;
        // The feature's bit is tested against the feature flags handed to the superclass; when the
        // flag is clear, highestEscapeCode keeps its default of 0.
        if ((JsonGenerator.Feature.ESCAPE_NON_ASCII.mask & this.features) != 0) {
            this.highestEscapeCode = 127;
        }

    }

    @Override
    public final JsonGenerator escapeNonAscii() {
        this.highestEscapeCode = 127;
        return this;
    }

    @Override
    public final JsonGenerator setCharEscapes(ShapeData escapes) {
        this.charEscapes = escapes;
        // Passing null restores the shared default table.
        this.escapeTable = escapes == null ? DEFAULT_ESCAPES : escapes.getColorArray();
        return this;
    }

    @Override
    public final JsonGenerator setEscapeSet(SerializedValue escapeSet) {
        this.escapeSet = escapeSet;
        return this;
    }

    @Override
    public final SchemaType getSchemaType() {
        // The lookup uses the runtime class, so each subclass resolves its own schema type.
        return SchemaTypes.forClass(this.getClass());
    }

    @Override
    public final void writeNamedString(String name, String value) {
        this.writeFieldName(name);
        this.writeString(value);
    }
}
