package app.core;

/**
 * Abstract base class holding the {@link ValueFactory} it was created with
 *
 */
public abstract class ConfigBase<T extends ConfigBase<T>> extends SerializableNode {

	/**
	 * The factory supplied at construction
	 */
	private ValueFactory config;

	/**
	 * Creates an instance that keeps the provided <code>ValueFactory</code>
	 *
	 * @param seed the <code>ValueFactory</code> to keep
	 */
	protected ConfigBase(ValueFactory seed) {
		this.config = seed;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see app.core.SerializableNode#getPrefix()
	 */
	@Override
	public final String getPrefix() {
		return "";
	}
}
