package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ValueIf$7 extends ListSetting<Long> {
    private ValueIf settings;
    
    public ValueIf$7(ValueIf settings, Prefs prefs, String name) {
        super(prefs, name);
        this.settings = settings;
    }
    
    @Override
    public final Long getDefaultValue() {
        // Default 100 is also the first of the three offered values.
        return Long.valueOf(100);
    }
    
    @Override
    public final String toDisplayString(Long obj) {
        return ValueIf.access$3600(this.settings).getFormatter().formatLong(obj.longValue());
    }
    
    @Override
    public final List<Long> loadOptions() {
        List<Long> ret = new ArrayList();
        // Offered in the order 100, 50, 10.
        ret.add(Long.valueOf(100));
        ret.add(Long.valueOf(50));
        ret.add(Long.valueOf(10));
        return ret;
    }
}
