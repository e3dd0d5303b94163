/*
 * List row with a fixed title and subtitle whose icon is a checkbox bound to a Preference. Reading
 * and toggling go straight through getBoolean and setBoolean, so the row keeps no checked state of
 * its own.
 */
package app.core;

public final class CheckboxSetting extends ListItem {

    private final String title;
    private final String summary;
    final Preference preference;

    public CheckboxSetting(final Preference preference, final String title, final String summary,
                           int viewType, int drawableId) {
        // Passes the fixed kind 4 to ListItem, along with the caller's view type and drawable id.
        super(4, viewType, drawableId);
        this.title = title;
        this.summary = summary;
        this.preference = preference;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSubtitle() {
        return this.summary;
    }

    @Override
    public CheckableItem getIcon() {
        // A new CheckableItem is built on every call. Each one reads the preference live, so an
        // older instance still reports the current value.
        return new CheckableItem() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public boolean isChecked() {
                return CheckboxSetting.this.preference.getBoolean();
            }

            @Override
            public void setChecked(boolean value) {
                CheckboxSetting.this.preference.setBoolean(value);
            }
        };
    }

}
