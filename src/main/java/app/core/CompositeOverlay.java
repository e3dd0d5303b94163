/*
 * Composes gauge layers into one overlay. rebuildItems turns each qualifying GaugeConfig of
 * gaugeList into one or more AxisRowLayer items. layoutItems places them in a 3×3 grid of anchor
 * cells sized from the area. draw paints the items, then a dimming fill when alpha is below 0.99,
 * then a background label layer. Item layers report back through a weak listener, and refreshes
 * and changes are passed up to this overlay's own listener. Layout does nothing until resize has
 * set a non-zero width and height.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class CompositeOverlay extends ViewLayer implements ViewLayer.Listener {
    /**
     * 1 is fully opaque; lower values darken the items with a black fill whose alpha is
     * 255×(1−alpha).
     */
    public float alpha;
    private ViewLayer background;
    private final ChartConfig2 config;
    private int height;
    private List<Item> items;
    /**
     * Source for rebuildItems, which does nothing while this is null.
     */
    public GaugeList gaugeList;
    /**
     * Also includes type-3 gauges that are disabled or rejected by the processor.
     */
    public boolean showAllGroups;
    /**
     * The last item built for the last type-3 gauge in the list, or null if that gauge produced
     * none.
     */
    public Item selectedItem;
    private int width;

    public final class Item {
        GaugeConfig info;
        public AxisRowLayer overlay;
        private CompositeOverlay outer = CompositeOverlay.this;

        Item(AxisRowLayer overlay, GaugeConfig info) {
            this.info = info;
            this.overlay = overlay;
        }

        /**
         * The base size is 15% of the width scaled by sizePercent, or 22.5% for type-3 gauges. For
         * example, width 1000, sizePercent 0.8 and type 3 give round(0.225×800)=180.
         */
        private int getSize(int areaWidth) {
            return Math.round((this.info.type == 3 ? 0.225f : 0.15f) * (((float) areaWidth) * this.info.sizePercent));
        }

        /**
         * Fixed-size layers use the base size as width and divide it by the layer's height ratio
         * for height; other layers use it as height and multiply it for width. For example, base
         * 180 with ratio 1.5 gives 180×120 when fixed and 270×180 otherwise.
         */
        final int widthFor(int areaWidth) {
            return this.overlay.fixedSize ? getSize(areaWidth) : Math.round(((float) getSize(areaWidth)) * this.overlay.height);
        }

        final int heightFor(int areaWidth) {
            return this.overlay.fixedSize ? Math.round(((float) getSize(areaWidth)) / this.overlay.height) : getSize(areaWidth);
        }
    }

    /**
     * Builds the background as a full-area text layer whose label text comes from the theme.
     */
    public CompositeOverlay(ChartConfig2 chartConfig2) {
        super(chartConfig2.style);
        this.config = chartConfig2;
        this.items = new ArrayList();
        this.alpha = 1.0f;
        TextOverlay label = new TextOverlay(this.config, 0.0f, 13.0f, 1.0f, 0.0f, 1.0f, true);
        label.text = this.config.style.theme.getString(10, 0, "");
        label.layout = null;
        label.typefaceIndex = 8;
        this.background = new AxisRowLayer(chartConfig2.style, label, null, 1.0f, true);
    }

    /**
     * Discards all items and recreates them from gaugeList, then lays them out, refreshes and
     * notifies the listener.
     */
    public final void rebuildItems() {
        if (this.gaugeList != null) {
            this.selectedItem = null;
            this.items.clear();
            for (GaugeConfig gauge : this.gaugeList.gauges) {
                Item item = null;
                // A gauge qualifies if it is enabled and the processor accepts it, or if
                // showAllGroups is set and it is type 3; the processor is only asked about enabled
                // gauges.
                if ((gauge.enabled && this.config.processor.addEntry(gauge, this.config.pipPlaceholderVisible)) || (this.showAllGroups && gauge.type == 3)) {
                    List<Integer> modes = new ArrayList<>();
                    // Type-2 gauges get one item per timer mode they contain, in the fixed order
                    // 5, 3, 4, 1, 2, so modes {1,5} give items for 5 then 1. All other types get a
                    // single item with mode 0.
                    if (gauge.type == 2) {
                        for (Integer num : Arrays.asList(new Integer[]{Integer.valueOf(5), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(1), Integer.valueOf(2)})) {
                            int intValue = num.intValue();
                            if (gauge.timerModes.contains(Integer.valueOf(intValue))) {
                                modes.add(Integer.valueOf(intValue));
                            }
                        }
                    } else {
                        modes.add(Integer.valueOf(0));
                    }
                    for (Integer mode : modes) {
                        AxisRowLayer layer = AxisRowLayer.create(this.config, mode.intValue(), this.gaugeList.hasEnabledTimedGauge(), Integer.MAX_VALUE, gauge);
                        // create may return null, in which case that mode adds no item.
                        if (layer != null) {
                            // A weak reference, so the layer does not keep this overlay reachable;
                            // its changes arrive in onChanged.
                            layer.listener = new WeakReference<>(this);
                            Item created = new Item(layer, gauge);
                            this.items.add(created);
                            item = created;
                        }
                    }
                }
                if (gauge.type == 3) {
                    this.selectedItem = item;
                }
            }
            layoutItems();
            refresh();
            Listener parent = this.listener.get();
            if (parent != null) {
                parent.onChanged();
            }
        }
    }

    /**
     * Stores the rounded area, scales the host relative to a height of 530 (1060 gives 2.0) and
     * lays out again.
     */
    @Override
    public final void resize(float newWidth, float newHeight) {
        this.width = Math.round(newWidth);
        this.height = Math.round(newHeight);
        this.host.setScale(newHeight / 530.0f);
        layoutItems();
    }

    /**
     * Lays out both stacks of each of the nine cells; it is skipped entirely until both sizes are
     * non-zero.
     */
    public final void layoutItems() {
        if (this.width != 0 && this.height != 0) {
            for (int row = 0; row <= 2; row++) {
                for (int column = 0; column <= 2; column++) {
                    layoutGroup(this.width, this.height, column, row, true);
                    layoutGroup(this.width, this.height, column, row, false);
                }
            }
            this.background.resize((float) this.width, (float) this.height);
        }
    }

    // Places the items of one of the nine anchor cells; fromEnd selects which of the two stacks is laid out.
    private void layoutGroup(int areaWidth, int areaHeight, int column, int row, boolean fromEnd) {
        int y;
        // The gap between items and to the edges is 1.5% of the area height, for example 15 for a
        // height of 1000.
        int margin = Math.round(0.015f * ((float) areaHeight));
        int firstWidth = 0;
        int firstHeight = 0;
        int lastWidth = 0;
        int lastHeight = 0;
        boolean seen = false;
        // This first pass looks at the cell's opposite-stack items (stateFlag != fromEnd).
        // firstWidth/firstHeight take the padded size of the first one only if it comes before
        // every item of this stack. lastWidth/lastHeight keep the padded size of the latest one,
        // and any item of this stack resets them to 0.
        for (Item item : this.items) {
            if (item.info.position.primaryState == column && item.info.position.secondaryState == row) {
                if (item.info.position.stateFlag != fromEnd) {
                    lastWidth = item.widthFor(areaWidth) + margin;
                    lastHeight = item.heightFor(areaWidth) + margin;
                    if (!seen) {
                        seen = true;
                        firstHeight = lastHeight;
                        firstWidth = lastWidth;
                    }
                } else {
                    seen = true;
                    lastHeight = 0;
                    lastWidth = 0;
                }
            }
        }
        int x;
        // Column 1 starts at the left margin, pushed past the first opposite-stack item for the
        // non-fromEnd stack; column 2 starts from the right edge; column 0 is centred.
        if (column == 1) {
            x = !fromEnd ? margin + firstWidth : margin;
        } else if (column == 2) {
            // For the non-fromEnd stack, the start moves left by lastWidth and by the padded width
            // of every item of this stack after the first, so the row ends at the margin. For
            // example, width 1000, margin 15 and two 100-wide items give 870, placing them at
            // 770–870 and 885–985.
            int right = areaWidth - margin;
            if (!fromEnd) {
                boolean skipped = false;
                right -= lastWidth;
                Iterator it2 = this.items.iterator();
                while (it2.hasNext()) {
                    Item item = (Item) it2.next();
                    if (item.info.position.primaryState == column && item.info.position.secondaryState == row && !item.info.position.stateFlag) {
                        if (!skipped) {
                            skipped = true;
                        } else {
                            right -= Math.round(((float) (margin + item.widthFor(areaWidth))) * 1.0f);
                        }
                    }
                }
            }
            x = right;
        } else {
            // Centred cells start halfway across the padded area and move left by half the padded
            // width of each item in this stack. For example, width 1000, margin 15 and two
            // 100-wide items give 508−58−58=392.
            x = Math.round(((float) (areaWidth + margin)) * 0.5f);
            Iterator it3 = this.items.iterator();
            while (it3.hasNext()) {
                Item item = (Item) it3.next();
                if (item.info.position.primaryState == column && item.info.position.secondaryState == row && item.info.position.stateFlag == fromEnd) {
                    x -= Math.round(((float) (margin + item.widthFor(areaWidth))) * 0.5f);
                }
            }
        }
        // Rows follow the column logic with the two stacks' roles swapped: row 1 from the top
        // margin, row 2 from the bottom edge, row 0 centred.
        if (row == 1) {
            y = fromEnd ? margin + firstHeight : margin;
        } else if (row == 2) {
            int bottom = areaHeight - margin;
            if (fromEnd) {
                boolean skipped = false;
                bottom -= lastHeight;
                Iterator it4 = this.items.iterator();
                while (it4.hasNext()) {
                    Item item = (Item) it4.next();
                    if (item.info.position.primaryState == column && item.info.position.secondaryState == row && item.info.position.stateFlag) {
                        if (!skipped) {
                            skipped = true;
                        } else {
                            bottom -= Math.round(((float) (margin + item.heightFor(areaWidth))) * 1.0f);
                        }
                    }
                }
            }
            y = bottom;
        } else {
            y = Math.round(((float) (areaHeight + margin)) * 0.5f);
            Iterator it5 = this.items.iterator();
            while (it5.hasNext()) {
                Item item = (Item) it5.next();
                if (item.info.position.primaryState == column && item.info.position.secondaryState == row && item.info.position.stateFlag == fromEnd) {
                    y -= Math.round(((float) (margin + item.heightFor(areaWidth))) * 0.5f);
                }
            }
        }
        // This second pass places the items of this stack in list order: the non-fromEnd stack
        // steps horizontally and the fromEnd stack vertically. Toward the right or bottom edge the
        // step comes before each item after the first; elsewhere it comes after each item.
        boolean placedOne = false;
        for (Item item : this.items) {
            if (item.info.position.primaryState == column && item.info.position.secondaryState == row && item.info.position.stateFlag == fromEnd) {
                boolean alignRight = column == 2;
                boolean alignBottom = row == 2;
                int itemWidth = item.widthFor(areaWidth);
                int itemHeight = item.heightFor(areaWidth);
                if (placedOne) {
                    if (!fromEnd && alignRight) {
                        x += itemWidth + margin;
                    } else if (fromEnd && alignBottom) {
                        y += itemHeight + margin;
                    }
                }
                AxisRowLayer layer = item.overlay;
                // Each layer is laid out at its own size at the origin and then shifted by
                // offsetX/offsetY.
                layer.plotter.layout(new Bounds(0.0f, 0.0f, (float) itemWidth, (float) itemHeight), layer.host.getDensity());
                AxisRowLayer target = item.overlay;
                float offsetY = (float) y;
                // Right and bottom anchors treat x and y as the far edge, so the item's size is
                // subtracted.
                if (row == 2) {
                    offsetY = (float) (y - itemHeight);
                }
                float offsetX = (float) x;
                if (column == 2) {
                    offsetX = (float) (x - itemWidth);
                }
                target.offsetX = offsetX;
                target.offsetY = offsetY;
                if (!fromEnd && !alignRight) {
                    x += itemWidth + margin;
                } else if (fromEnd && !alignBottom) {
                    y += itemHeight + margin;
                }
                placedOne = true;
            }
        }
    }

    /**
     * The dimming fill is drawn between the items and the background layer, so the background is
     * never dimmed.
     */
    @Override
    public final void draw(DrawTarget target) {
        for (Item item : this.items) {
            item.overlay.draw(target);
        }
        if (this.alpha < 0.99f) {
            float f = 1.0f - this.alpha;
            // The fill is black with alpha 255×(1−alpha) in the top byte; for example, alpha 0.5
            // gives 127.
            target.drawColor(((int) (255.0f * f)) << 24);
        }
        this.background.draw(target);
    }

    /**
     * Refreshes each item layer; the listener is told only when notifyListener is set.
     */
    @Override
    public final void onRefresh(boolean notifyListener) {
        for (Item item : this.items) {
            item.overlay.refresh();
        }
        if (notifyListener) {
            Listener parent = this.listener.get();
            if (parent != null) {
                parent.onChanged();
            }
        }
    }

    /**
     * Forwards a child layer's change to this overlay's listener, if that listener is still
     * reachable.
     */
    @Override
    public final void onChanged() {
        Listener parent = this.listener.get();
        if (parent != null) {
            parent.onChanged();
        }
    }

    /**
     * Collects the children of every item's plotter into one new map, in item order.
     */
    public final ChannelMap collectVertices() {
        ChannelMap map = new ChannelMap();
        for (Item item : this.items) {
            item.overlay.plotter.drawChildren(map, Integer.MAX_VALUE);
        }
        return map;
    }
}
