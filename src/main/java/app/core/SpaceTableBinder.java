/*
 * Binds lap and session values into TableCell views, choosing text, alignment, sizes and row
 * colours. Colours, typefaces and bitmaps are read once from ChartStyle in the constructor, and
 * applyTextScale sets the text sizes. Every bind first calls resetPayload, which gives each cell a
 * cleared CellPayload holding its row's lap or session, column and click values. bindCell computes
 * some channels in place and otherwise reads buffers from ResultCache either synchronously or
 * through BindCallback and NestedBindCallback, ending in bindValueCell. The click listeners read
 * the payload back and report to LapTimesTable.Listener.
 */
package app.core;

public final class SpaceTableBinder {
    /**
     * Rows with rowIndex % 2 == 1 use the *Even colours; all other rows, including negative
     * indexes, use the *Odd ones, which are the same colours passed through ColorUtils.dimColor
     * with factor 0.9.
     */
    final int bgAltEven;
    final int bgAltOdd;
    private final int bgNegativeEven;
    private final int bgNegativeOdd;
    private final int bgNeutralEven;
    private final int bgNeutralOdd;
    private final int bgPositiveEven;
    private final int bgPositiveOdd;
    final BoldStyled boldTypeface;
    private float cellPadding;
    /**
     * When true, bindCell subscribes to ResultCache loads instead of reading cached results
     * synchronously.
     */
    private final boolean asyncLoading;
    /**
     * Passed as the second argument of every setBgColor call this binder makes.
     */
    final boolean highlightRows;
    private final int fgHighlight;
    private final int fgHighlightOdd, fgNeutralDim, fgNeutralDimOdd, fgSelected;
    /**
     * Receives the events raised by the three click listeners.
     */
    final LapTimesTable.Listener actions;
    final LocaleFormatter formatter;
    final TableCell.ClickListener itemClick;
    private final int fgNeutral, fgNeutralOdd;
    final int fgAccent, fgDefault;
    final RecordingSession session;
    final TableCell.ClickListener primaryClick;
    final PixelBuffer primaryBitmap;
    private final PixelBuffer secondaryBitmap;
    final BoldStyled regularTypeface;
    final TableCell.ClickListener secondaryClick;
    private final ChartStyle model;

    /**
     * Set by applyTextScale, which the constructor calls with scale 1.0, so they hold values
     * before the first bind.
     */
    float
            subtextSize,
            textSizeLarge,
            textSizeMid;
            private float textSizeSmall;

    /**
     * Per-cell state owned by its TableCell and reused across rebinds. The click listeners use
     * item or linkedItem to tell which row was clicked; valueA and valueB stay NaN unless
     * bindValueCell fills them for metric 200 or 201; pending holds the handle of an in-flight
     * load.
     */
    final class CellPayload {
        public Lap item;
        public TrackSession linkedItem;
        public DeviceChannel column;
        public Edge contextA, contextB;
        public double valueA, valueB;
        public CancelHandle2 pending;

        public CellPayload() {
            reset();
        }

        public final void reset() {
            // Cancels the outstanding load before the cell is reused, so a callback from the
            // previous row's request is not left attached to the payload.
            if (pending != null) {
                pending.cancel();
                pending = null;
            }
            linkedItem = null;
            item = null;
            contextA = null;
            contextB = null;
            valueB = Double.NaN;
            valueA = Double.NaN;
            column = null;
        }
    }

    /**
     * Colour keys missing from model.colors fall back to 0, and the dimmed odd-row variants are
     * derived from those resolved values.
     */
    public SpaceTableBinder(ChartStyle model, LocaleFormatter formatter, LapTimesTable.Listener actions, RecordingSession session, boolean highlightRows, boolean asyncLoading) {
        super();
        this.model = model;
        this.formatter = formatter;
        this.actions = actions;
        this.session = session;
        this.highlightRows = highlightRows;
        this.asyncLoading = asyncLoading;
        primaryClick = new PrimaryClickListener();
        secondaryClick = new SecondaryClickListener();
        itemClick = new ItemClickListener();

        // missing theme colors default to 0
        Integer theme = model.colors.get(1004);
        bgNeutralEven = theme == null ? 0 : theme;
        theme = model.colors.get(1006);
        bgPositiveEven = theme == null ? 0 : theme;
        theme = model.colors.get(1005);
        bgNegativeEven = theme == null ? 0 : theme;
        theme = model.colors.get(1002);
        bgAltEven = theme == null ? 0 : theme;
        theme = model.colors.get(1001);
        fgNeutral = theme == null ? 0 : theme;
        theme = model.colors.get(1007);
        fgNeutralDim = theme == null ? 0 : theme;
        theme = model.colors.get(1003);
        fgHighlight = theme == null ? 0 : theme;
        theme = model.colors.get(1010);
        fgAccent = theme == null ? 0 : theme;
        theme = model.colors.get(1009);
        fgDefault = theme == null ? 0 : theme;
        theme = model.colors.get(1012);
        fgSelected = theme == null ? 0 : theme;
        final float dimFactor = 0.9f;
        bgNeutralOdd = ColorUtils.dimColor(bgNeutralEven, dimFactor);
        bgPositiveOdd = ColorUtils.dimColor(bgPositiveEven, dimFactor);
        bgNegativeOdd = ColorUtils.dimColor(bgNegativeEven, dimFactor);
        bgAltOdd = ColorUtils.dimColor(bgAltEven, dimFactor);
        fgNeutralOdd = ColorUtils.dimColor(fgNeutral, dimFactor);
        fgNeutralDimOdd = ColorUtils.dimColor(fgNeutralDim, dimFactor);
        fgHighlightOdd = ColorUtils.dimColor(fgHighlight, dimFactor);
        boldTypeface = model.getLabelStyle(202);
        regularTypeface = model.getLabelStyle(201);
        primaryBitmap = model.getPainter(301);
        secondaryBitmap = model.getPainter(302);
        // Sizes must exist before any bind reads them, hence the initial scale of 1.0.
        applyTextScale(1.0f);
    }

    /**
     * Each size is the scaled model dimension times scale, rounded to a whole number; for a
     * dimension of 14.6 and scale 1.5, 21.9 becomes 22. Cells already bound keep their old sizes
     * until they are bound again.
     */
    public final void applyTextScale(float scale) {
        float scaledDimension= model.getScaledDimension(1002);
        textSizeLarge = Math.round(scaledDimension * scale);
        scaledDimension = model.getScaledDimension(1003);
        textSizeSmall = Math.round(scaledDimension * scale);
        scaledDimension = model.getScaledDimension(1004);
        textSizeMid = Math.round(scaledDimension * scale);
        scaledDimension = model.getScaledDimension(1005);
        subtextSize = Math.round(scaledDimension * scale);
        scaledDimension = model.getScaledDimension(1001);
        cellPadding = Math.round(scaledDimension * scale);
    }

    /**
     * Precedence is selected, then pending, then the sign of delta: NaN or 0 gives neutral,
     * positive gives the positive shade, negative the negative one. For example, row 3 with delta
     * 0.4 and neither flag set gets bgPositiveEven.
     */
    final int pickBgColor(int rowIndex, boolean isSelected, boolean isPending, double delta) {
        int row = rowIndex;
        int oddIndex = row % 2 == 1 ? 1 : 0;
        return isSelected ? oddIndex != 0 ? fgNeutralDim : fgNeutralDimOdd : isPending ? oddIndex != 0?
                fgHighlight : fgHighlightOdd : Double.isNaN(delta) || delta == 0.0 ?
                oddIndex != 0 ? bgNeutralEven : bgNeutralOdd : delta > 0.0 ? oddIndex != 0 ? bgPositiveEven : bgPositiveOdd : oddIndex != 0 ? bgNegativeEven : bgNegativeOdd;
    }

    /**
     * Same precedence as pickBgColor but with the delta sign inverted: a negative delta takes the
     * positive shade and a positive delta the negative one. Row 2 with delta -1.5 gets
     * bgPositiveOdd.
     */
    private int pickDeltaColor(int rowIndex, boolean isSelected, boolean isPending, double delta) {
        int oddIndex = rowIndex % 2 == 1 ? 1 : 0;
        return isSelected ? oddIndex != 0 ?
                fgNeutralDim : fgNeutralDimOdd : isPending ? oddIndex != 0 ?
                fgHighlight : fgHighlightOdd : !(Double.isNaN(delta)) && delta != 0.0 ? delta < 0.0 ? oddIndex != 0 ? bgPositiveEven : bgPositiveOdd : oddIndex != 0 ? bgNegativeEven : bgNegativeOdd : oddIndex != 0 ? bgNeutralEven : bgNeutralOdd;
    }

    /**
     * Selected and pending rows share the dim and highlight colours of the other pickers; plain
     * rows get the foreground neutral colour by parity.
     */
    final int pickCellColor(int rowIndex, boolean isSelected, boolean isPending) {
        int row = rowIndex;
        int oddIndex = row % 2 != 1 ? 0 : 1;
        return isSelected ? oddIndex != 0?
                fgNeutralDim : fgNeutralDimOdd : isPending ? oddIndex != 0 ?
                fgHighlight : fgHighlightOdd : oddIndex != 0 ? fgNeutral : fgNeutralOdd;
    }

    /**
     * NaN is shown as "*"; delta and absolute values are formatted with two places and differ only
     * in formatTime's third flag.
     */
    private String formatValue(double val, boolean isDelta) {
        return Double.isNaN(val) ? "*" : isDelta ? this.model.settings.formatTime(val, 2, true, true, false) : this.model.settings.formatTime(val, 2, false, true, false);
    }

    /**
     * Headers are left-aligned in fgSelected on background 0; other labels are right-aligned in
     * fgDefault with the plain row shade. A subtext switches the main text to the small size.
     */
    public final void bindLabelCell(TableCell cell, String text, String subtext, int rowIndex, boolean hasIcon, boolean isHeader) {
        this.resetPayload(cell);
        cell.setExtraColumns(0, 0);
        cell.setText(text);
        cell.setSubtext(subtext);
        cell.setAlign(isHeader ? TableCell.CellAlignment.Left : TableCell.CellAlignment.Right);
        cell.setFgColor(isHeader ? this.fgSelected : this.fgDefault);
        int col = isHeader ? 0 : this.pickCellColor(rowIndex, false, false);
        cell.setBgColor(col, this.highlightRows);
        if(subtext != null){
            cell.setTextSize(this.textSizeSmall, 0.9f);
            cell.setSubtextSize(this.subtextSize, 0.9f);
        } else {
            cell.setTextSize(this.textSizeLarge, 0.9f);
        }
        cell.setTextTypeface(this.regularTypeface);
        cell.setClickable(false);
        cell.setBitmap(hasIcon ? this.secondaryBitmap : null);
        cell.setBitmapAlign(TableCell.BitmapAlign.TextLeft);
        cell.invalidate();
    }

    /**
     * Alt cells take the bgAlt shade by row parity; all others go through pickBgColor.
     */
    public final void bindBlankCell(TableCell cell, boolean isAlt, int rowIndex) {
        this.resetPayload(cell);
        cell.setExtraColumns(0, 0);
        cell.setText("");
        cell.setSubtext(null);
        cell.setAlign(TableCell.CellAlignment.Right);
        // The delta is NaN, so non-alt blank cells always get the neutral shade.
        int col = isAlt ? (rowIndex % 2 == 1 ? this.bgAltEven : this.bgAltOdd) : this.pickBgColor(rowIndex, false, false, Double.NaN);
        cell.setBgColor(col, this.highlightRows);
        cell.setTextSize(this.textSizeLarge, 0.9f);
        cell.setTextTypeface(this.regularTypeface);
        cell.setSubtextTypeface(this.regularTypeface);
        cell.setClickable(false);
        cell.setBitmap(null);
        cell.invalidate();
    }

    /**
     * Resets the payload, sets the style shared by every value cell, then fills in the value one
     * of four ways: computes channel 4 for metric 206 in place, computes channel 2 in place,
     * subscribes to an asynchronous load, or reads cached buffers at once. A non-null linkedItem
     * marks a session row, which gets alt shading and no comparison; otherwise item is compared
     * with fallbackItem, and item is expected to be non-null.
     */
    public final void bindCell(ResultCache cache, TableCell cell, TrackSession linkedItem, Lap item, Lap fallbackItem, DeviceChannel column, int metric, int key, int rowIndex) {
        boolean isPending;
        boolean isSame;
        this.resetPayload(cell);
        SpaceTableBinder.CellPayload payload = (SpaceTableBinder.CellPayload) cell.getPayload();
        payload.column = column;
        if (linkedItem != null) {
            isPending = false;
            isSame = false;
            payload.linkedItem = linkedItem;
        } else {
            isPending = item.pending;
            // A lap counts as selected only when it is the same object as fallbackItem, which
            // selects the dim colour in pickDeltaColor.
            isSame = item == fallbackItem;
            payload.item = item;
        }
        cell.setText("");
        cell.setExtraColumns(0, 0);
        cell.setSubtext(null);
        cell.setAlign(TableCell.CellAlignment.Right);
        cell.setFgColor(isPending ? this.fgAccent : this.fgDefault);
        // Delta 0.0 gives the neutral shade unless the lap is selected or pending; the branches
        // below may recolour once a delta is known.
        int bgColor = linkedItem != null ? (rowIndex % 2 == 1 ? this.bgAltEven : this.bgAltOdd) : pickDeltaColor(rowIndex, isSame, isPending, 0.0);
        cell.setBgColor(bgColor, this.highlightRows);
        cell.setTextSize(this.textSizeLarge, 0.9f);
        cell.setTextTypeface(this.regularTypeface);
        cell.setSubtextTypeface(this.regularTypeface);
        cell.setClickListener(this.primaryClick);
        // Session rows are always clickable; lap rows are clickable only when the lap does not use
        // splits.
        boolean clickable = item == null || !item.usesSplits;
        cell.setClickable(clickable);
        cell.setBitmap(null);
        cell.invalidate();
        // Ratio of stat 3 to stat 2 for sessions, or elapsed position over elapsed time for laps;
        // a non-positive divisor gives NaN and a blank cell. A lap with position 3000 over 120 s
        // gives 25; against a fallback ratio of 24 the delta is 1, which pickDeltaColor shades
        // negative.
        if (metric == 206 && column.channelId == 4 && column.deviceSelector.type == 1) {
            double ratio;
            if (linkedItem != null) {
                double atData = linkedItem.stats.values.getDouble(2);
                // Missing stats count as 0, so a missing stat 2 always yields a NaN ratio rather
                // than a division by zero.
                if(Double.isNaN(atData)){
                    atData = 0.0;
                }
                if (atData <= 0.0) {
                    ratio = Double.NaN;
                } else {
                    double fetchedData = linkedItem.stats.values.getDouble(3);
                    if(Double.isNaN(fetchedData)){
                        fetchedData = 0.0;
                    }
                    ratio = fetchedData / atData;
                }
                int col = (rowIndex % 2 == 1) ? this.bgAltEven : this.bgAltOdd;
                cell.setBgColor(col, this.highlightRows);
            } else {
                double fetchedData = Double.NaN;
                double atData = item.getElapsedTime();
                // A NaN elapsed time fails this test but still gives a NaN ratio through the
                // division.
                if (atData <= 0.0) {
                    ratio = Double.NaN;
                } else {
                    ratio = item.getElapsedPosition() / atData;
                }
                if (fallbackItem != null) {
                    fetchedData = fallbackItem.getElapsedTime();
                    if (fetchedData <= 0.0) {
                        fetchedData = Double.NaN;
                    } else {
                        fetchedData = fallbackItem.getElapsedPosition() / fetchedData;
                    }
                }
                // When either ratio is NaN the delta falls back to 0, giving the neutral shade.
                double delta = Double.isNaN(ratio) ?  0.0 : !Double.isNaN(fetchedData) ? ratio - fetchedData : 0.0;
                cell.setBgColor(this.pickDeltaColor(rowIndex, isSame, isPending, delta), this.highlightRows);
            }
            cell.setText(!Double.isNaN(ratio) ? this.formatter.formatValue(ratio, column.channelId, false) : null);
            cell.invalidate();
        } else if (column.channelId == 2 && column.deviceSelector.type == 1) {
            double diff = Double.NaN;
            double baseDiff = Double.NaN;
            if (linkedItem != null) {
                diff = linkedItem.stats.values.getDouble(3);
                // For sessions a missing stat 3 is shown as 0 instead of leaving the cell blank.
                if(Double.isNaN(diff)){
                    diff = 0.0;
                }

                int col = (rowIndex % 2 == 1) ? this.bgAltEven : this.bgAltOdd;
                cell.setBgColor(col, this.highlightRows);
            } else {
                diff = item.getElapsedPosition();
                if (fallbackItem != null) {
                    baseDiff = fallbackItem.getElapsedPosition();
                }
                // Lap position minus the fallback lap's position, or 0 when the fallback is absent
                // or either value is NaN.
                double delta = Double.isNaN(diff) ? 0.0 : !Double.isNaN(baseDiff) ? diff - baseDiff : 0.0;
                cell.setBgColor(this.pickDeltaColor(rowIndex, isSame, isPending, delta), this.highlightRows);
            }

            cell.setText(!Double.isNaN(diff) ? this.formatter.formatValue(diff, column.channelId, false) : null);
            cell.invalidate();
        } else if (this.asyncLoading) {
            // request key: the key in the upper 32 bits, the row index in the lower ones
            payload.pending = (linkedItem != null ? cache.getOrLoadSource((long) key << 32 | rowIndex, linkedItem, column) : cache.getOrLoadSpec((long) key << 32 | rowIndex, item, column)).subscribe(new BindCallback(this, linkedItem, cell, column, metric, rowIndex, cache, key, fallbackItem, payload, isPending, isSame));
        } else {
            // Session rows read a source result, lap rows a spec result; lap rows also fetch the
            // fallback lap's buffer as the comparison base.
            RecordBuffer atData = linkedItem != null ? cache.getResultForSource(linkedItem, column): cache.getResultForSpec(item, column);
            if (linkedItem != null) {
                this.bindValueCell(cell, linkedItem, atData, null, column, metric, rowIndex, false, false);
            } else {
                RecordBuffer fetchedData = cache.getResultForSpec(fallbackItem, column);
                this.bindValueCell(cell, linkedItem, atData, fetchedData, column, metric, rowIndex, isPending, isSame);
            }
        }
    }

    /**
     * Shows data's value for metric (blank when missing) and shades lap rows by the difference
     * from baseData's value, 0 when either is NaN. For example, 61.2 against a base of 60.0 gives
     * 1.2 and the negative shade.
     */
    final void bindValueCell(TableCell cell, TrackSession linkedItem, RecordBuffer data, RecordBuffer baseData, DeviceChannel column, int metric, int rowIndex, boolean isPending, boolean isSelected) {
        double atData = Double.NaN;
        double baseDiff = Double.NaN;
        if (data != null) {
            atData = data.findDouble(metric);
        }
        if (baseData != null) {
            baseDiff = baseData.findDouble(metric);
        }
        // The text must be set before atData is reused below to hold the delta.
        cell.setText(!Double.isNaN(atData) ? this.formatter.formatValue(atData, column.channelId,false) : null);
        if (linkedItem != null) {
            int col = (rowIndex % 2 == 1) ? this.bgAltEven : this.bgAltOdd;
            cell.setBgColor(col, this.highlightRows);
        } else {
            atData = Double.isNaN(atData) ? 0.0 : !Double.isNaN(baseDiff) ? atData - baseDiff : 0.0;
            cell.setBgColor(this.pickDeltaColor(rowIndex, isSelected, isPending, atData), this.highlightRows);
        }

        // For metrics 200 and 201, two companion values from the same buffer are stored for
        // PrimaryClickListener; for other metrics they remain NaN from the reset.
        SpaceTableBinder.CellPayload payload = (SpaceTableBinder.CellPayload) cell.getPayload();
        if (data != null) {
            switch (metric) {
                case 200:
                        payload.valueA = data.findDouble(202);
                        payload.valueB = data.findDouble(204);
                    break;
                case 201:
                        payload.valueA = data.findDouble(203);
                        payload.valueB = data.findDouble(205);
                    break;
                }
            }
        cell.invalidate();
    }

    /**
     * Styles a lap row cell and shows either diffVal or cumulativeVal; the background comes from
     * pickBgColor, so unlike value cells a positive diff takes the positive shade. Click handling
     * and extra columns are left to the caller.
     */
    final void bindRowCell(TableCell cell, Lap item, Lap fallbackItem, int rowIndex, double cumulativeVal, double diffVal, boolean isDelta, boolean isBold) {
        this.resetPayload(cell);
        cell.setSubtext(null);
        cell.setAlign(TableCell.CellAlignment.Right);
        cell.setFgColor(item.pending ? this.fgAccent : this.fgDefault);
        cell.setBgColor(this.pickBgColor(rowIndex, item == fallbackItem, item.pending, diffVal), this.highlightRows);
        String text = this.formatValue(isDelta ? diffVal : cumulativeVal, isDelta);
        cell.setText(text);
        cell.setTextSize(this.textSizeLarge, 0.9f);
        cell.setTextTypeface(isBold ? this.boldTypeface :this.regularTypeface);
        cell.setSubtextTypeface(this.regularTypeface);
        cell.setBitmap(null);
        cell.invalidate();
    }

    /**
     * Shows a lap's time or its difference from fallbackItem, in bold when the lap's elapsed time
     * is no greater than that of the lap cached in session.lastLap.
     */
    public final void bindItemCell(TableCell cell, Lap item, Lap fallbackItem, int rowIndex, boolean isPendingCheck) {
        double diff = item.getTimeDifference(fallbackItem);
        // Laps with no end have no elapsed time, so they are never bold.
        double elapsedTime = item.end != null ? item.getElapsedTime() : Double.NaN;
        // 0.0/0 is NaN, so comparisonTime stays NaN when no lap with an end is found, and every
        // comparison against it is false.
        double comparisonTime = 0.0/0;
        Session session = this.session.state.series;
        // the looked-up lap is cached on the session
        Lap lap = session.lastLap != null ? session.lastLap : (session.lastLap = session.findBestLapAfter(null));

        if(lap  != null){
            if(lap.end != null){
                comparisonTime = lap.getElapsedTime();
            }
        }
        // Bold (isDim 0) needs the lap not to use splits and to have order >= 0; for example, 62.4
        // against 62.4 is bold because the test is <=.
        int isDim = (elapsedTime <= comparisonTime && !item.usesSplits && item.order >= 0) ? 0 : 1;

        // isPendingCheck is passed as isDelta: true shows the difference, false the elapsed time.
        this.bindRowCell(cell, item, fallbackItem, rowIndex, elapsedTime, diff, isPendingCheck,isDim == 0);
        cell.setExtraColumns(0, 0);
        cell.setClickListener(this.primaryClick);
        cell.setClickable(!item.usesSplits);
        ((SpaceTableBinder.CellPayload) cell.getPayload()).item = item;
    }

    /**
     * Each cell keeps one CellPayload for its lifetime; later binds clear it in place, which also
     * cancels any pending load.
     */
    final void resetPayload(TableCell cell) {
        if (cell.getPayload() != null) {
            ((SpaceTableBinder.CellPayload)cell.getPayload()).reset();
        } else {
            cell.setPayload(new SpaceTableBinder.CellPayload());
        }
    }

    /**
     * Scaled cellPadding is added on every side on top of the caller's extra insets.
     */
    public final void applyPadding(TableCell cell, float left, float top, float right, float bottom) {
        cell.setPadding(this.cellPadding + left, this.cellPadding + top, this.cellPadding + right, this.cellPadding + bottom);
    }

    // N E S T E D   C L A S S E S

    final class ItemClickListener implements TableCell.ClickListener {

        ItemClickListener() {
            super();
        }

        @Override
        public final void onClick(TableCell cell, Object tag) {
            SpaceTableBinder.CellPayload payload = (SpaceTableBinder.CellPayload) cell.getPayload();
            actions.onPointSelected(payload.item, tag);
        }
    }


    final class PrimaryClickListener implements TableCell.ClickListener {

        PrimaryClickListener() {
            super();
        }

        @Override
        public final void onClick(TableCell cell, Object tag) {
            SpaceTableBinder.CellPayload payload = (SpaceTableBinder.CellPayload) cell.getPayload();
            if(payload.linkedItem != null){
                actions.onChannelChanged(session, payload.linkedItem.session.index, payload.valueA, payload.valueB, payload.column);
            } else{
                actions.onPointChanged(session, payload.item, payload.valueA, payload.valueB, payload.column);
            }
        }
    }

    final class SecondaryClickListener implements TableCell.ClickListener {


        SecondaryClickListener() {
            super();
        }

        @Override
        public final void onClick(TableCell cell, Object tag) {
            SpaceTableBinder.CellPayload payload = (SpaceTableBinder.CellPayload) cell.getPayload();
            actions.onRangeChanged(session, payload.contextA, payload.contextB);
        }
    }
}
