package app.core;

/**
 * Rounded rectangle containing a text label.
 */
public final class RoundedTextBox extends ClipShapeNode {
    /**
     * Creates a new decoration.
     *
     * @param env local environment
     * @param dpi display density
     * @param size outer size
     * @param innerSize size of the inner box
     * @param info device information object
     * @param index mark index
     * @param label text shown in the box
     * @param content view node to show inside
     * @param addMark if true, a marker is added
     */
    public RoundedTextBox(ChartConfig2 env, float dpi, int size, float innerSize,
                          DeviceInfo info, int index, String label, BaseLayer content,
                          boolean addMark) {
        // The node is clipped to a rounded rectangle; the box and the optional marker below are
        // its children.
        super(env, ShapeType.RoundedRect, 1.0f, dpi, size);

        SplitBox tmpBox = new SplitBox(env, dpi, innerSize, 2.0f,
                1.0f, 0.0f, false, true);

        // The label is shown as fixed override text; clearing the cached layout measures it anew.
        tmpBox.child.overrideText = label;
        tmpBox.child.cachedLayout = null;

        tmpBox.addChild(content);
        addChild(tmpBox);

        // When added, the marker sits beside the split box rather than inside it.
        if (addMark) {
            addChild(new DeviceMarker(env, info, index));
        }

    }
}
