/*
 * Writes Date values to JSON, either as epoch milliseconds or as formatted text. withFormat builds
 * a new configured copy rather than changing the shared INSTANCE, and serialize asks the base
 * class through useTimestamp which form to use for each call.
 */
package app.core;

import java.text.DateFormat;
import java.util.Date;

/**
 * Actual serializer for {@link Date} values.
 */
@JsonClass
public final class DateSerializer extends ScalarSerializer
{
    /**
     * Shared default instance with neither a timestamp flag nor a custom format, so the choice
     * falls to the provider.
     */
    public final static DateSerializer INSTANCE = new DateSerializer();
    
    public DateSerializer() { this(null, null); }
    private DateSerializer(Boolean bogus, DateFormat useFormat) {
        super(Date.class, bogus, useFormat);
    }

    @Override
    public ScalarSerializer withFormat(Boolean timestamp, DateFormat df) {
        return new DateSerializer(timestamp, df);
    }
    
    @Override
    protected long toMillis(Object value) {
        Date d = (Date) value;
        // A null Date maps to 0 so callers always get a number.
        return (d == null) ? 0L : d.getTime();
    }

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
    {
        Date date = (Date) value;
        if (useTimestamp(provider)) {
            // In timestamp mode a null value is written as 0 rather than as JSON null.
            jgen.writeNumber((date == null) ? 0L : date.getTime());
        } else {
            if (customFormat != null) {
                // DateFormat is not thread-safe
                synchronized (customFormat) {
                    jgen.writeString(customFormat.format(date));
                }
            } else {
                // Without a custom format, the provider chooses how the date is written.
                provider.writeDate(date, jgen);
            }
        }
    }
}
