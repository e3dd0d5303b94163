package app.core;

public final class ValueIf$11 extends Action2 {
    private ValueIf settings;
    
    public ValueIf$11(ValueIf settings) {
        this.settings = settings;
    }
    
    @Override
    public final void execute(Object session) {
        // Starts an export with no recording passed, unlike ValueIf$14, which passes one.
        ValueIf.access$3200(this.settings).startExport(ExportFactory.createExporter(ValueIf.access$3600(this.settings), null));
    }
}
