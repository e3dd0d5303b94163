package app.core;

import java.util.List;

public final class ValueIf$9 extends ListSetting<Integer> {
    private ValueIf settings;
    
    public ValueIf$9(ValueIf settings, Prefs prefs, String name) {
        super(prefs, name);
        this.settings = settings;
    }
    
    @Override
    public final Integer getDefaultValue() {
        // Default 100 is shown as a percentage through formatPercent.
        return Integer.valueOf(100);
    }
    
    @Override
    public final String toDisplayString(Integer obj) {
        return ValueIf.access$3600(this.settings).getFormatter().formatPercent(obj.intValue());
    }
    
    @Override
    public final List<Integer> loadOptions() {
        // Options come from OptionLists.percentSteps. A stored value not in that list falls back
        // to 100.
        return OptionLists.percentSteps();
    }
}
