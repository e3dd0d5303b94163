package app.core;

/**
 * {@link Presenter} that maintains two panes of {@link Action2} data.
 */
public abstract class TwoPaneController extends EditorPage implements MapListener {

    public abstract Action2 getFirstPane();

    public abstract Action2 getSecondPane();

    /**
     * Does nothing by default; override to react to a reset.
     */
    public void onReset() {
    }

    public abstract void setItems(ChartHost chart);

    public interface PaneListener {

        void onPaneOpen();

        void onPaneClose();

    }

}
