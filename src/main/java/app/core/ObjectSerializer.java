package app.core;

import java.util.Date;

/**
 * Default serializer for Objects.
 */
public final class ObjectSerializer extends BaseSerializer<Object> {
	/**
	 * Constructs the object serializer--simply calls the constructor method in the parent class.
	 */
	public ObjectSerializer() {
		super(Object.class);
	}

	@Override
	public final void serialize(
			final Object value,
			final JsonGenerator gen,
			final SerializerProvider provider) {
		if (value instanceof Date)
			provider.writeDateKey((Date)value, gen);
		else gen.ˋˊ(value.toString());
	}
}
