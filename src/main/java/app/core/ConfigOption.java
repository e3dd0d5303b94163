package app.core;

/**
 * A typed configuration option identified by a key, with a default value.
 *
 * @param <T> The type of the option's value
 */
public abstract class ConfigOption<T> {

    /**
     * No code in this class reads lock, provider or optionCount.
     */
    private static final Object lock = new Object();

    private static Provider provider = null;

    private static int optionCount = 0;

    /**
     * Creates a boolean option.
     *
     * @param control The key of the option.
     * @param defaultValue The default value of the option.
     */
    public static ConfigOption<Boolean> booleanOption(String control, boolean defaultValue) {
        // The primitive default is autoboxed, so a boolean option's default is never null, unlike
        // the boxed factories, which accept null.
        return new BooleanOption(control, defaultValue);
    }

    /**
     * Creates a long option.
     */
    public static ConfigOption<Long> longOption(String control, Long defaultValue) {
        return new LongSetting(control, defaultValue);
    }

    /**
     * Creates an integer option.
     */
    public static ConfigOption<Integer> intOption(String control, Integer defaultValue) {
        return new IntegerOption(control, defaultValue);
    }

    /**
     * Creates a float option.
     */
    public static ConfigOption<Float> floatOption(String control, Float defaultValue) {
        return new FloatOption(control, defaultValue);
    }

    /**
     * Creates a string option.
     */
    public static ConfigOption<String> stringOption(String control, String defaultValue) {
        return new StringOption(control, defaultValue);
    }

    // The identifier for this option and the value it starts with.
    protected final String key;
    protected final T value;

    private T cachedValue = null;

    /**
     * Supplies the context of the underlying implementation.
     */
    public interface Provider {

        /**
         * Retrieves the context for the underlying implementation.
         */
        DisplayUtil.FragmentContext getSource();
    }

    /**
     * Key and default are stored as given, without validation; a null key or default is kept as
     * is.
     */
    protected ConfigOption(String control, T defaultValue) {
        this.key = control;
        this.value = defaultValue;
    }
}
