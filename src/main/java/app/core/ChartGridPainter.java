/*
 * Draws the horizontal grid lines of a chart as a SampleListener callback, one line per tick of
 * every enabled axis in the presenter's time ruler. The constructor builds four stroke paints
 * once. Left-aligned axes use color 101 and the others use color 102, each with a width from
 * dimension 501 for ordinary lines and 502 for the line at the unit's offset. On each onSample
 * call, every axis with ticks recomputes its scale for the current plot height and then lines are
 * drawn across the full width.
 */
package app.core;

public final class ChartGridPainter implements SampleListener {
    private final GraphPresenter chartModel;
    private final ChartStyle renderContext;
    private final float topInset;
    private CanvasPaint leftPaint;
    private CanvasPaint rightPaint;
    private CanvasPaint leftHighlightPaint;
    private CanvasPaint rightHighlightPaint;

    public ChartGridPainter(GraphPresenter model) {
        chartModel = model;
        renderContext = chartModel.dataModel;
        // Subtracted from the scroller height in onSample, so ticks are scaled into the area below
        // this inset.
        topInset = Metrics.getTopInset(renderContext);

        float innerGridStrokeWidth = renderContext.getScaledDimension(501);
        float highlightedGridStrokeWidth = renderContext.getScaledDimension(502);

        leftPaint = renderContext.factory.createLoader();
        leftPaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        leftPaint.setStrokeWidth(innerGridStrokeWidth);
        Integer color = renderContext.colors.get(101);
        // A color missing from the map falls back to 0.
        leftPaint.setColor(color == null ? 0 : color.intValue());
        leftPaint.reset();

        rightPaint = renderContext.factory.createLoader();
        rightPaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        rightPaint.setStrokeWidth(innerGridStrokeWidth);
        color = renderContext.colors.get(102);
        rightPaint.setColor(color == null ? 0 : color.intValue());
        rightPaint.reset();

        leftHighlightPaint = renderContext.factory.createLoader();
        leftHighlightPaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        leftHighlightPaint.setStrokeWidth(highlightedGridStrokeWidth);
        color = renderContext.colors.get(101);
        leftHighlightPaint.setColor(color == null ? 0 : color.intValue());
        leftHighlightPaint.reset();

        rightHighlightPaint = renderContext.factory.createLoader();
        rightHighlightPaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        rightHighlightPaint.setStrokeWidth(highlightedGridStrokeWidth);
        color = renderContext.colors.get(102);
        rightHighlightPaint.setColor(color == null ? 0 : color.intValue());
        rightHighlightPaint.reset();
    }

    @Override
    public final void onSample(DrawTarget canvas, float width, float areaHeight, double minX, double maxX, double minY, double maxY) {
        for (AxisScale axis : chartModel.timeRuler.pointsByIndex.values()) {
            // Computed inside the loop from the scroller's current bounds, so each call follows
            // scrolling or resizing.
            float height = (chartModel.scroller.bottom - chartModel.scroller.top) - topInset;
            float top = chartModel.scroller.top;
            FormatSettings2 resources = renderContext.theme;
            int unit = axis.axisIndex;
            // Compared to tick values by exact double equality, so only a tick landing exactly on
            // this offset gets the highlight paint.
            double gridOrigin = UnitTable.getUnitOffset(resources.unitTable.getUnitType(unit));

            if (axis.side != AxisScale.Alignment.Disabled && axis.hasTicks) {
                axis.computeScale(height);
                // Ticks start at firstTick and advance by step while below max, so a tick equal to
                // max is not drawn.
                for (double scaledValue = axis.firstTick; scaledValue < axis.max; scaledValue += axis.step) {
                    // Maps a value to pixels downward from top: with origin 10, value 4, scale 5
                    // and top 20, y = (10 - 4) * 5 + 20 = 50.
                    float y = (float) ((axis.origin - scaledValue) * axis.scale) + top;

                    // The line at the unit's origin is drawn with the thicker paint.
                    CanvasPaint gridPaint;
                    if (axis.side == AxisScale.Alignment.Left) {
                        gridPaint = scaledValue != gridOrigin ? leftPaint : leftHighlightPaint;
                    } else {
                        // Any alignment other than Left, which here means any enabled non-left
                        // side, uses the right-side paints.
                        gridPaint = scaledValue != gridOrigin ? rightPaint : rightHighlightPaint;
                    }
                    canvas.drawLine(0.0f, y, width, y, gridPaint);
                }
            }
        }
    }
}
