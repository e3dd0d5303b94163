package app.core;

public final class ValueIf$4 extends TextField {
    private ValueIf settings;
    
    public ValueIf$4(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final void setText(String str) {
        // Unparsable input yields Long.MAX_VALUE. Nothing is stored then, but the view is still
        // refreshed.
        long seconds = ConfigReader.getLong(str, Long.MAX_VALUE);
        if (seconds != Long.MAX_VALUE) {
            // Stored as milliseconds past access$4000: with "30" and a base of 2000, the stored
            // value is 32000.
            ValueIf.access$3100(this.settings, (seconds * 1000) + ValueIf.access$4000(this.settings));
        }
        ValueIf.access$3800(this.settings).refresh();
    }
    
    @Override
    public final String getText() {
        // Long.MAX_VALUE marks an unset value, so the field shows empty.
        if (ValueIf.access$3300(this.settings) == Long.MAX_VALUE || ValueIf.access$4000(this.settings) == Long.MAX_VALUE) {
            return "";
        }
        // Rounded to whole seconds: 32600 - 2000 gives 30.6, shown as 31.
        return Long.toString(Math.round(((double) (ValueIf.access$3300(this.settings) - ValueIf.access$4000(this.settings))) / 1000.0d));
    }
    
    @Override
    public final TextField.InputType getInputType() {
        return TextField.InputType.Number;
    }
}
