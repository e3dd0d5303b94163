package app.core;

public final class ValueIf$15 extends CheckableItem {
    private ValueIf settings;
    
    public ValueIf$15(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final boolean isVisible() {
        // Visible only when both access$2800 and access$4300 are true.
        if (!ValueIf.access$2800(this.settings) || !ValueIf.access$4300(this.settings)) {
            return false;
        }
        return true;
    }
    
    @Override
    public final boolean isChecked() {
        // Defaults to true until the preference is first written.
        return ValueIf.access$3400(this.settings).getBoolean("exportUseHardwareAcceleration", true);
    }
    
    @Override
    public final void setChecked(boolean val) {
        Prefs.PrefsEditor editor = ValueIf.access$3400(this.settings).edit();
        editor.putBoolean("exportUseHardwareAcceleration", val);
        editor.apply();
        // Listeners are told only after the new value has been put into prefs.
        ValueIf.access$3800(this.settings).notifySetting(ValueIf.SettingKey.VideoHwAcceleration, false);
    }
}
