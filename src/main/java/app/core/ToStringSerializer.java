package app.core;

/**
 * Handler that can serialize anything by calling toString().
 *
 * @param <T> Type of objects this serializer can handle.
 */
public final class ToStringSerializer<T> extends BaseSerializer<T> {
	/**
	 * Constructs the serializer.
	 *
	 * @param type The type of object to process.
	 */
	public ToStringSerializer(final Class<?> type) {
		super(type, (byte) 0);
	}

	@Override
	public final void serialize(
			final T value,
			final JsonGenerator jsonGenerator,
			final SerializerProvider serializerProvider) {
		jsonGenerator.ˌ(value.toString());
	}

	@Override
	public final void serializeWithType(
			final T value,
			final JsonGenerator jsonGenerator,
			final SerializerProvider serializerProvider,
			final TypeSerializer typeSerializer) {
		typeSerializer.ॱ(value, jsonGenerator);
		jsonGenerator.ˌ(value.toString());
		typeSerializer.ˋ(value, jsonGenerator);
	}
}
