package app.core;

import java.util.TimeZone;

/**
 * Serializer that can serialize instances of {@link java.util.TimeZone}
 * Uses the time zone ID familiar from {@link java.util.TimeZone#getTimeZone(String)}.
 */
public final class TimeZoneSerializer extends BaseSerializer
{
    public TimeZoneSerializer() { super(TimeZone.class); }

    @Override
    public final void serializeWithType(Object value, JsonGenerator g, SerializerProvider provider,
            TypeSerializer typeSer0)
    {
        TimeZone tz = (TimeZone) value;
        // need to write out type id for base type
        typeSer0.writePrefix(tz, g, TimeZone.class);
        g.writeString(tz.getID());
        typeSer0.writeSuffix(tz, g);
    }

    @Override
    public final void serialize(Object value, JsonGenerator g, SerializerProvider provider)
    {
        // Writes the bare zone ID with no type information.
        g.writeString(((TimeZone) value).getID());
    }
}
