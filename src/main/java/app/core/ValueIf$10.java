package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ValueIf$10 extends ListSetting<Integer> {
    private ValueIf settings;
    
    public ValueIf$10(ValueIf settings, Prefs prefs, String name) {
        super(prefs, name);
        this.settings = settings;
    }
    
    @Override
    public final Integer getDefaultValue() {
        // Default 2 has no case of its own and is shown through the default branch.
        return Integer.valueOf(2);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        LocaleStringProvider ss = ValueIf.access$3600(this.settings).getStringProvider();
        // Only 0, 1 and 3 have their own strings. Every other value, including 2, uses string 902.
        switch (obj.intValue()) {
            case 0:
                return ss.getString(10, 904, "");
            case 1:
                return ss.getString(10, 903, "");
            case 3:
                return ss.getString(10, 901, "");
            default:
                return ss.getString(10, 902, "");
        }
    }
    
    @Override
    public final List<Integer> loadOptions() {
        List<Integer> ret = new ArrayList();
        // Options are listed in the order 3, 2, 1, 0.
        ret.add(Integer.valueOf(3));
        ret.add(Integer.valueOf(2));
        ret.add(Integer.valueOf(1));
        ret.add(Integer.valueOf(0));
        return ret;
    }
}
