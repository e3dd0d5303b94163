package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ValueIf$3 extends ListSetting<Long> {
    private ValueIf settings;
    
    public ValueIf$3(ValueIf settings, Prefs prefs, String name) {
        super(prefs, name);
        this.settings = settings;
    }
    
    @Override
    public final Long getDefaultValue() {
        return Long.valueOf(0);
    }
    
    @Override
    public final String toDisplayString(Long obj) {
        return ValueIf.access$3600(this.settings).getFormatter().formatLong(obj.longValue());
    }
    
    @Override
    public final List<Long> loadOptions() {
        List<Long> ret = new ArrayList();
        // Default 0 is the first option. The rest are offered in this order.
        ret.add(Long.valueOf(0));
        ret.add(Long.valueOf(1000));
        ret.add(Long.valueOf(200));
        ret.add(Long.valueOf(100));
        ret.add(Long.valueOf(50));
        ret.add(Long.valueOf(40));
        ret.add(Long.valueOf(20));
        ret.add(Long.valueOf(10));
        return ret;
    }
}
