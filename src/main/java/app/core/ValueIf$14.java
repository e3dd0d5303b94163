package app.core;

public final class ValueIf$14 extends Action2 {
    private ValueIf settings;
    
    public ValueIf$14(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final void execute(Object session) {
        RecordingSession2 rs = ValueIf.access$4400(this.settings);
        // The recording's format and duration are recorded before the export starts.
        ValueIf.access$3600(this.settings).getRecordings().addRecording(rs.getFormat().toString(), rs.getDuration());
        ValueIf.access$3200(this.settings).startExport(ExportFactory.createExporter(ValueIf.access$3600(this.settings), rs));
    }
    
    @Override
    public final boolean isEnabled() {
        ListSetting<ValueIf.ExportState> state = this.settings.exportStateSetting;
        if (state.options == null) {
            state.options = state.loadOptions();
        }
        // Enabled only when the resolved export state is not NONE and access$4200 does not exceed
        // access$3300.
        return (state.options.contains(state.selected) ? state.selected : state.getDefaultValue()) != ValueIf.ExportState.NONE && ValueIf.access$4200(this.settings) <= ValueIf.access$3300(this.settings);
    }
}
