package app.core;

public final class ValueIf$1 extends TextField {
    private ValueIf settings;
    
    public ValueIf$1(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final void setText(String str) {
        // Input that cannot be parsed yields Long.MAX_VALUE. Nothing is stored then, but the view
        // is still refreshed.
        long seconds = ConfigReader.getLong(str, Long.MAX_VALUE);
        if (seconds != Long.MAX_VALUE) {
            // Seconds are stored as milliseconds past access$4000: with "90" and a base of 5000,
            // the stored value is 95000.
            ValueIf.access$3700(this.settings, (seconds * 1000) + ValueIf.access$4000(this.settings));
        }
        ValueIf.access$3800(this.settings).refresh();
    }
    
    @Override
    public final String getText() {
        // Long.MAX_VALUE marks an unset value, so the field shows empty.
        if (ValueIf.access$4200(this.settings) == Long.MAX_VALUE || ValueIf.access$4000(this.settings) == Long.MAX_VALUE) {
            return "";
        }
        // The difference is rounded to whole seconds: 95400 - 5000 gives 90.4, shown as 90.
        return Long.toString(Math.round(((double) (ValueIf.access$4200(this.settings) - ValueIf.access$4000(this.settings))) / 1000.0d));
    }
    
    @Override
    public final TextField.InputType getInputType() {
        return TextField.InputType.Number;
    }
}
