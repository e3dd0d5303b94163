package app.core;

/**
 * Option holding a Boolean value.
 */
final class BooleanOption extends ConfigOption<Boolean>
{
	/**
	 * Adds no behaviour of its own; the key and default go straight to ConfigOption.
	 */
	BooleanOption(final String key, final Boolean defValue)
	{
		super(key, defValue);
	}
}
