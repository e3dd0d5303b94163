package app.core;

/**
 * An integer configuration option.
 */
final class IntegerOption extends ConfigOption<Integer> {

    /**
     * Package-private, so instances come through ConfigOption.intOption, whose boxed default may
     * be null.
     */
    IntegerOption(String key, Integer def) {
        super(key, def);
    }
}
