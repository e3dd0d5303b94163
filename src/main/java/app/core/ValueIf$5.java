package app.core;

public final class ValueIf$5 extends Action2 {
    private ValueIf settings;
    
    public ValueIf$5(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final void execute(Object session) {
        // Fresh setting objects read the stored overlay, channel and picture-in-picture choices
        // from prefs.
        ListSetting<Integer> vex = new ValueIf$9(this.settings, this.settings.prefs, "exportVideoOverlay");
        if (vex.options == null) {
            vex.options = vex.loadOptions();
        }
        int player;
        // A stored value not among the current options is replaced by that setting's default, here
        // 100.
        if (vex.options.contains(vex.selected)) {
            player = ((Integer) vex.selected).intValue();
        } else {
            player = ((Integer) vex.getDefaultValue()).intValue();
        }
        int resolution = ValueIf.access$3900(this.settings);
        long interval = ValueIf.access$4200(this.settings);
        ListSetting<Integer> vc = new ValueIf$6(this.settings, this.settings.prefs, "exportVideoChannel");
        if (vc.options == null) {
            vc.options = vc.loadOptions();
        }
        ListSetting<Integer> vbc = new ValueIf$13(this.settings, this.settings.prefs, "exportVideoPipChannel");
        if (vbc.options == null) {
            vbc.options = vbc.loadOptions();
        }
        // The channel falls back to 0 and the picture-in-picture channel to Integer.MAX_VALUE when
        // their stored values are not offered.
        ValueIf.access$3200(this.settings).submit(ClusterPresenter.createSessionBundle(ValueIf.access$3600(this.settings), ValueIf.access$4100(this.settings).info.source, resolution, interval, (double) Long.MAX_VALUE, player, vc.options.contains(vc.selected) ? ((Integer) vc.selected).intValue() : ((Integer) vc.getDefaultValue()).intValue(), vbc.options.contains(vbc.selected) ? ((Integer) vbc.selected).intValue() : ((Integer) vbc.getDefaultValue()).intValue()));
    }
}
