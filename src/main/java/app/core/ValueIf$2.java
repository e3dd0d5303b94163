package app.core;

public final class ValueIf$2 extends Action2 {
    private ValueIf settings;
    
    public ValueIf$2(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final void execute(Object session) {
        ValueIf.access$3500(this.settings);
        ValueIf.access$3800(this.settings).refresh();
    }
    
    @Override
    public final boolean isVisible() {
        // A stored session type is used only if it is among the loaded options. Otherwise the
        // default applies.
        ListSetting<SessionType> sType = this.settings.sessionTypeSetting;
        if (sType.options == null) {
            sType.options = sType.loadOptions();
        }
        SessionType type = (SessionType) (sType.options.contains(sType.selected) ? sType.selected : sType.getDefaultValue());
        // The second read resolves the same way as the first, so type and type2 agree.
        sType = this.settings.sessionTypeSetting;
        if (sType.options == null) {
            sType.options = sType.loadOptions();
        }
        SessionType type2 = (SessionType) (sType.options.contains(sType.selected) ? sType.selected : sType.getDefaultValue());
        boolean valid = false;
        // Hidden while busy.
        if (!(this.settings.busy || type2 == SessionType.SessionRcz)) {
            valid = true;
        }
        // Also hidden for the Rcz, OdsLapList and SlkLapList session types.
        if (valid && type != SessionType.SessionRcz && type != SessionType.SessionOdsLapList && type != SessionType.SessionSlkLapList) {
            return true;
        }
        return false;
    }
}
