package app.core;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

public final class ValueIf$13 extends ListSetting<Integer> {
    private ValueIf settings;
    
    public ValueIf$13(ValueIf settings, Prefs prefs, String name) {
        super(prefs, name);
        this.settings = settings;
    }
    
    @Override
    public final Integer getDefaultValue() {
        // Integer.MAX_VALUE is the default and is always the first option.
        return Integer.valueOf(Integer.MAX_VALUE);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        return ValueIf.access$3600(this.settings).getFormatter().formatInt(obj.intValue());
    }
    
    @Override
    public final List<Integer> loadOptions() {
        List<Integer> ret = new ArrayList();
        TrackSession trackSession = ValueIf.access$3000(this.settings);
        ret.add(Integer.valueOf(Integer.MAX_VALUE));
        // With no track session, Integer.MAX_VALUE is the only option.
        if (trackSession != null) {
            AbstractCollection<Integer> values = trackSession.data.getValues();
            // the channel chosen for the main video is not offered again here
            ListSetting<Integer> vc = new ValueIf$6(this.settings, this.settings.prefs, "exportVideoChannel");
            if (vc.options == null) {
                vc.options = vc.loadOptions();
            }
            // Collection.remove takes an object, so this removes the matching channel value, not
            // an index.
            values.remove(vc.options.contains(vc.selected) ? vc.selected : vc.getDefaultValue());
            ret.addAll(values);
        }
        return ret;
    }
}
