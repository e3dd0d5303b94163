/*
 * Adapts a PidDescriptor to ValueList by reading the type, offset, scale and format text from the
 * descriptor's data. Each value falls back when the data or header is missing or the stored value
 * equals the invalid marker: the offset falls back to 0, the scale to 1 and the format to null.
 * The copy constructor shares the same descriptor object.
 */
package app.core;

public final class PidRecord extends ValueList
{
    public PidDescriptor source;

    public PidRecord(PidDescriptor source)
    {
        this.source = source;
    }

    public PidRecord(PidRecord other)
    {
        super(other);
        this.source = other.source;
    }

    @Override
    public final int getType()
    {
        return this.source.type;
    }

    @Override
    protected final double getOffset()
    {
        if ((this.source.data != null && this.source.header != null) && this.source.data.getOffsetValue() != null &&
                !this.source.data.getOffsetValue().equals(TypeTable.INVALID_BYTE))
        {
            // The byte is widened through short to double, so a stored byte of -5 gives an offset
            // of -5.0.
            return (short) this.source.data.getOffsetValue().byteValue();
        }
        return 0.0d;
    }

    @Override
    protected final double getScale()
    {
        // The scale is the data's number at index 6, compared against the invalid short marker.
        if ((this.source.data != null && this.source.header != null) && this.source.data.getNumber(6) != null &&
                !this.source.data.getNumber(6).equals(TypeTable.INVALID_SHORT))
        {
            return this.source.data.getNumber(6).shortValue();
        }
        return 1.0d;
    }

    @Override
    protected final String formatString()
    {
        if (this.source.data != null && this.source.header != null)
        {
            PidData data = this.source.data;
            // The text comes from the format table at index 3; a missing table gives null.
            FormatTable table = data.getFormatTable(3);
            if (table != null)
            {
                // Entry 65535 of the table, if present, decides whether the data may be formatted
                ValueFormat format = 65535 < table.formats.size() ? table.formats.get(65535) : null;
                if (format == null || format.matches(data))
                {
                    return table.format(0, 65535);
                }
            }
        }
        return null;
    }

    @Override
    protected final ValueFormat getFormatAt(int index)
    {
        // No per-index format is provided for any index.
        return null;
    }
}
