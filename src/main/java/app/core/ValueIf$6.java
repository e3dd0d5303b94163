package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ValueIf$6 extends ListSetting<Integer> {
    private ValueIf settings;
    
    public ValueIf$6(ValueIf settings, Prefs prefs, String name) {
        super(prefs, name);
        this.settings = settings;
    }
    
    @Override
    public final Integer getDefaultValue() {
        return Integer.valueOf(0);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        return ValueIf.access$3600(this.settings).getFormatter().formatInt(obj.intValue());
    }
    
    @Override
    public final List<Integer> loadOptions() {
        // Integer.MAX_VALUE is offered only for SessionVbo, and it comes before the track
        // channels.
        List<Integer> ret = new ArrayList();
        TrackSession trackSession = ValueIf.access$3000(this.settings);
        ListSetting<SessionType> sType = this.settings.sessionTypeSetting;
        if (sType.options == null) {
            sType.options = sType.loadOptions();
        }
        if (((SessionType) (sType.options.contains(sType.selected) ? sType.selected : sType.getDefaultValue())) == SessionType.SessionVbo) {
            ret.add(Integer.valueOf(Integer.MAX_VALUE));
        }
        if (trackSession != null) {
            ret.addAll(trackSession.data.getValues());
        }
        // Falls back to 0 so the list is never empty and holds the default.
        if (ret.size() == 0) {
            ret.add(Integer.valueOf(0));
        }
        return ret;
    }
    
    @Override
    public final void onValueChanged() {
        ValueIf.access$3800(this.settings).notifySetting(ValueIf.SettingKey.VideoChannel, false);
    }
}
