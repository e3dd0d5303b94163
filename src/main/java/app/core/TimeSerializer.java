package app.core;

import java.sql.Time;

/**
 * An object responsible for writing the java.sql.Time type as a string.
 */
@JsonClass
public class TimeSerializer extends StdScalarSerializer {
	/**
	 * Constructs a time serializer.
	 */
	public TimeSerializer() {
		super(Time.class);
	}

	@Override
	public final void serialize(
			final Object value,
			final JsonGenerator gen,
			final SerializerProvider provider) {
		gen.writeString(((Time) value).toString());
	}
}
