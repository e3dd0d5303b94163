package app.core;

import android.graphics.Rect;
import android.view.View;

/**
 * Measures and offsets the child views of a {@link RecyclerView.LayoutManager} along one
 * orientation.
 */
public abstract class OrientationHelper {

    /**
     * Sentinel for a size not yet computed; Integer.MIN_VALUE cannot be a real layout size.
     */
    static final int INVALID_SIZE = Integer.MIN_VALUE;

    protected RecyclerView.LayoutManager layoutManager;

    int cachedLimit;

    // Temp rect
    Rect tempRect;

    /**
     * The byte argument only separates this constructor from the public no-arg one. Its value is
     * ignored, and both subclasses pass 0.
     */
    OrientationHelper(RecyclerView.LayoutManager layoutManager, byte unused) {
        this(layoutManager);
    }

    private OrientationHelper(RecyclerView.LayoutManager layoutManager) {
        // Starts with no cached limit, so it must be computed before first use.
        cachedLimit = INVALID_SIZE;
        tempRect = new Rect();
        this.layoutManager = layoutManager;
    }

    // factory

    /**
     * Creates an OrientationHelper for the given LayoutManager and orientation.
     *
     * @param layoutManager The LayoutManager to attach to.
     * @param orientation   0 for horizontal, 1 for vertical
     * @return A new OrientationHelper
     */
    public static OrientationHelper createHelper(RecyclerView.LayoutManager layoutManager,
                                                 int orientation) {
        // Any orientation other than 0 or 1 reaches the exception; there is no default
        // orientation.
        switch (orientation) {
            case 0:
                return new HorizontalHelper(layoutManager);
            case 1:
                return new VerticalHelper(layoutManager);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    public OrientationHelper() {
    }

    // OrientationHelper instance
    // ------------------------------

    // Start padding of the attached RecyclerView
    public abstract int getStartAfterPadding();

    // End position minus the end padding
    public abstract int getEndAfterPadding();

    // End position of the layout
    public abstract int getEnd();

    // Offsets all visible children by the given amount
    public abstract void offsetChildren(int amount);

    /**
     * Padding on the end side only: right for horizontal, bottom for vertical.
     */
    public abstract int getEndPadding();

    /**
     * Measure mode of this helper's own axis, read from the layout manager.
     */
    public abstract int getMode();

    // Space between start and end padding
    public abstract int getTotalSpace();

    // child view measured space total (margins and decor)
    public abstract int getDecoratedMeasurement(View view);

    // child view measured space in other direction (margins and decor)
    public abstract int getDecoratedMeasurementInOther(View view);

    // child view start taken from its decorated bounds
    public abstract int getDecoratedStart(View view);

    // child view end taken from its decorated bounds
    public abstract int getDecoratedEnd(View view);

    // child view position offset by decor bounds & margins
    public abstract int getDecoratedStartWithMargin(View view);

    // child view position offset by decor bounds & margins
    public abstract int getDecoratedEndWithMargin(View view);
}
