package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The gauge layouts a timer widget offers and the one chosen. A layout is told the view's size
 * (setColor) when it becomes current, and again on every size change.
 */
public final class ChannelLayoutState {
    /** Layout ids in the order their names are listed. */
    public final List<Integer> channelIds;
    public final HashMap<Integer, DrawerModel> layoutsById;
    public DrawerModel defaultLayout;
    public int defaultId;
    public DrawerModel currentModel;
    public int currentId;
    private boolean sized;
    private float width;
    private float height;
    private float scale;

    public ChannelLayoutState() {
        channelIds = new ArrayList<>();
        layoutsById = new HashMap<>();
        currentId = Integer.MAX_VALUE;
    }

    /** Makes the layout with this id current; an unknown id picks the default layout. */
    public final void setCurrentId(final int id) {
        DrawerModel model = layoutsById.get(id);
        int modelId = id;
        if (model == null) {
            model = defaultLayout;
            modelId = defaultId;
        }
        currentModel = model;
        currentId = modelId;
        if (sized && currentModel != null)
            currentModel.setColor(width, height, scale);
    }

    /** Size of the view the layouts fill, in pixels, and its density. */
    public final void setColor(final float width, final float height, final float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.sized = true;
        if (currentModel != null)
            currentModel.setColor(width, height, scale);
    }
}
