package app.core;

/**
 * Serializer for References.
 */
public class ReferenceSerializer
	extends BaseSerializer<Object>
	implements ContextualSerializer, ResolvableSerializer {
	/**
	 * Getter for value.
	 */
	private ValueGetter<Object, ?> delegate;

	/**
	 * Static type of the value, if known.
	 */
	private JavaType valueType;

	/**
	 * Serializer used to output the value; resolved if needed.
	 */
	private ValueSerializer<Object> valueSerializer;

	/**
	 * Constructs the serializer.
	 *
	 * @param delegate Getter for value
	 * @param referredType Declared type of referenced value
	 * @param valueSerializer Serializer for value type, if known; null if not.
	 */
	public ReferenceSerializer(
			final ValueGetter<Object, ?> delegate,
			final JavaType referredType,
			final ValueSerializer<?> valueSerializer) {
		super(referredType);
		this.delegate = delegate;
		this.valueType = referredType;
		this.valueSerializer = (ValueSerializer<Object>)valueSerializer;
	}

	/**
	 * Constructs a new instance with the given settings; this instance is not modified.
	 *
	 * @param delegate Getter to use
	 * @param referredType Value type to use for delegate
	 * @param serializer Value serializer to use
	 * @return Newly constructed instance
	 */
	private ReferenceSerializer withDelegate(
			final ValueGetter<Object, ?> delegate,
			final JavaType referredType,
			final ValueSerializer<?> serializer) {
		if (getClass() != ReferenceSerializer.class)
			throw new IllegalStateException("Sub-class " +
					getClass().getName() +
					" must override 'withDelegate'");
		return new ReferenceSerializer(delegate, referredType, serializer);
	}

	@Override
	public final void onEvent(final SerializerProvider provider) {
		// May have statically resolved serializer:
		if (valueSerializer != null && valueSerializer instanceof ResolvableSerializer)
			((ResolvableSerializer)valueSerializer).onEvent(provider);
	}

	@Override
	public final ValueSerializer<?> create(
			final SerializerProvider provider,
			final BeanProperty property) {
		ValueSerializer<?> serializer;
		ReferenceSerializer referenceSerializer = this;

		if (valueSerializer == null) {
			// No serializer yet? Try to create one.
			JavaType type = this.valueType;

			// First: with what type?
			if (type == null)
				type = delegate.getOutputDescriptor();

			serializer = provider.findContentSerializer(type, property);
			referenceSerializer = withDelegate(delegate, type, serializer);
		} else if (valueSerializer instanceof ContextualSerializer) {
			serializer = valueSerializer;
			if (serializer != null && serializer instanceof ContextualSerializer)
				serializer = ((ContextualSerializer)serializer).create(provider, property);
			if (serializer != valueSerializer)
				referenceSerializer = withDelegate(delegate, valueType, serializer);
		}

		return referenceSerializer;
	}

	@Override
	public final void serialize(
			final Object value,
			final JsonGenerator jsonGenerator,
			final SerializerProvider serializerProvider) {
		final Object actualValue = delegate.apply();

		if (actualValue == null)
			if (serializerProvider.isDefaultNullKeySerializer)
				jsonGenerator.ॱꓹ();
			else serializerProvider.
					defaultNullKeySerializer.serialize(
					null,
					jsonGenerator,
					serializerProvider);
		else valueSerializer.serialize(actualValue, jsonGenerator, serializerProvider);
	}

	@Override
	public final void serializeWithType(
			final Object value,
			final JsonGenerator gen,
			final SerializerProvider serializers,
			final TypeSerializer typeSerializer) {
		final Object actualValue = delegate.apply();
		// A null value gets serialize's null handling, since it has no type to write.
		if (actualValue == null) serialize(value, gen, serializers);
		else valueSerializer.serializeWithType(actualValue, gen, serializers, typeSerializer);
	}

	@Override
	public final boolean isEmpty(final Object t) {
		final Object actualValue = delegate.apply();
		return valueSerializer.isEmpty(actualValue);
	}

}
