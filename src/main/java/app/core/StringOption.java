package app.core;

/**
 * A string configuration option.
 */
final class StringOption extends ConfigOption<String> {

    /**
     * Package-private, so instances come through ConfigOption.stringOption, whose default may be
     * null.
     */
    StringOption(String key, String def) {
        super(key, def);
    }
}
