/*
 * Writes Calendar values to JSON, either as epoch milliseconds or as formatted text. withFormat
 * builds a new configured copy rather than changing the shared INSTANCE, and serialize asks the
 * base class through useTimestamp which form to use for each call.
 */
package app.core;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Actual serializer for {@link Calendar} values.
 */
@JsonClass
public final class CalendarSerializer extends ScalarSerializer
{
    /**
     * Shared default instance with neither a timestamp flag nor a custom format, so the choice
     * falls to the provider.
     */
    public final static CalendarSerializer INSTANCE = new CalendarSerializer();
    
    public CalendarSerializer() { this(null, null); }
    private CalendarSerializer(Boolean bogus, DateFormat useFormat) {
        super(Calendar.class, bogus, useFormat);
    }

    @Override
    public ScalarSerializer withFormat(Boolean timestamp, DateFormat df) {
        return new CalendarSerializer(timestamp, df);
    }
    
    @Override
    protected long toMillis(Object value) {
        Calendar d = (Calendar) value;
        // A null Calendar maps to 0 so callers always get a number.
        return (d == null) ? 0L : d.getTimeInMillis();
    }

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
    {
        Calendar date = (Calendar) value;
        if (useTimestamp(provider)) {
            // In timestamp mode a null value is written as 0 rather than as JSON null.
            jgen.writeNumber((date == null) ? 0L : date.getTimeInMillis());
        } else {
            if (customFormat != null) {
                // DateFormat is not thread-safe
                synchronized (customFormat) {
                    // The Calendar is turned into a Date first because DateFormat.format takes a
                    // Date.
                    jgen.writeString(customFormat.format(date.getTime()));
                }
            } else {
                provider.writeDate(date.getTime(), jgen);
            }
        }
    }
}
