/*
 * Describes a settings table as menu-item attributes; the shared static table, under the name
 * "ohr_settings" and number 188, lists a date-time timestamp and an on/off enabled attribute.
 */
package app.core;

public final class SettingsTable extends FileUtils2.MenuItemAttrs {
    public SettingsTable() {
        super(MessageNumbers.get(188));
    }

    protected static final FileUtils2.MenuItemAttrs settingsTable = new FileUtils2.MenuItemAttrs("ohr_settings", 188);

    static {
        settingsTable.attributes.add(new NamedValue("timestamp", 253, 134, 1, 0, "s", false, CharacteristicWrapper.BaseType.DATE_TIME));
        settingsTable.attributes.add(new NamedValue("enabled", 0, 0, 1, 0, "", false, CharacteristicWrapper.BaseType.SWITCH));
    }

}
