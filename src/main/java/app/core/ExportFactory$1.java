package app.core;

import java.util.Iterator;

// Menu action that removes the items that are neither ready nor started, after confirmation
public final class ExportFactory$1 extends MenuAction {
    final ExportFactory factory;

    public ExportFactory$1(ExportFactory factory) {
        super();
        this.factory = factory;
    }

    @Override
    public final void onClick(Object param) {
        ExportFactory$1 self = this;
        this.factory.view.showConfirm(this.factory.context.getStrings().get(10, 1011, ""), this.factory.context.getStrings().get(10, 1012, ""), new HomeNavigator.Callback() {
            @Override
            public final void onConfirm() {
                ExportQueue queue = self.factory.queue;
                Iterator<RecordingSession2> iterator = queue.items.listIterator();
                while (iterator.hasNext()) {
                    RecordingSession2 item = iterator.next();
                    if (!item.isReadyToStart() && !item.isStarted()) {
                        ExportQueue.deleteOutput(item);
                        iterator.remove();
                    }
                }
                queue.save();
                self.factory.refreshIfNotPaused();
            }
        });
    }
}
