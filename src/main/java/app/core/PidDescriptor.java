package app.core;

public final class PidDescriptor extends TypedBase
{
    public short flags;

    PidHeader header;

    PidData data;

    int size;

    int type;

    public PidDescriptor()
    {
        this.data = null;
        // New descriptors start with type 2, which PidRecord.getType reports.
        this.type = 2;
    }

    /**
     * Returns the first value of the data, or the invalid marker when no data is present.
     */
    public final short getShortValue()
    {
        Number number = null;
        if (this.data != null && this.header != null)
        {
            // A value is read only when both data and header are set.
            number = this.data.getNumber(0);
        }
        return number == null ? TypeTable.INVALID_SHORT.shortValue() : number.shortValue();
    }
}
