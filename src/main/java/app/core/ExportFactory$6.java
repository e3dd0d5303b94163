package app.core;

// Menu item that starts exporting the queue
public final class ExportFactory$6 extends MenuItem2 implements HomeNavigator.Callback {
    final ExportFactory factory;

    public ExportFactory$6(ExportFactory factory) {
        this.factory = factory;
    }

    // Starts the queue right away, or shows a warning first when neither view condition holds
    @Override
    public final void execute(Object param1) {
        if (!factory.shouldShowWarning()) {
            for (RecordingSession2 item : factory.queue.items) {
                if (item.isReadyToStart() &&
                        item.getFormat() == SessionType.SessionOverlaidVideo) {
                    break;
                }
            }
            factory.startQueue();
            return;
        }
        String prompt = String.format(
                factory.context.getStrings().get(10, 1501, ""),
                120,
                factory.context.getStrings().get(10, 1601, ""),
                factory.context.getStrings().get(10, 1602, ""),
                factory.context.getStrings().get(10, 1603, ""));
        ExportFactory$6 self = this;
        factory.view.showPrompt(prompt, this, new HomeNavigator.Callback() {
            @Override
            public final void onConfirm() {
                self.factory.view.openSettings();
            }
        });
    }

    @Override
    public final void onConfirm() {
        factory.startQueue();
    }
}
