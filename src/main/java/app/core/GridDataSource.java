package app.core;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Content of a sticky grid (the lap table): the rows, the columns and how each cell is drawn, in
 * pages of which one is shown. The grid asks it for the column widths that fit the width it has:
 * each column gets at least its minimum width; when they all fit, the room left grows the columns
 * up to their wanted widths, and what is still left is shared out evenly. When they do not fit,
 * the grid scrolls sideways.
 */
public abstract class GridDataSource {

    /** How a cell is shown: as plain content, or as a spinner whose options pick its content. */
    public enum CellKind {
        Normal,
        Spinner
    }

    /** The laid-out width of a column, in pixels. */
    public static final class Column {
        public int width;
    }

    /** The columns as laid out for the last cell size. */
    public final List<Column> columns = new ArrayList<Column>();

    /** Padding that centers each column's content when the column was grown past its minimum. */
    public final List<RectF> columnInsets = new ArrayList<RectF>();

    /** True when the columns are wider together than the grid, so it scrolls sideways. */
    public boolean horizontalScrollEnabled;

    private int cellSize = -1;

    public abstract void bindSpinner(ViewConfigurator spinner, int column, int row);

    public abstract int getSpinnerItemCount(int column);

    public abstract void drawSpinnerItem(TableCell cell, int column, int row, int index, boolean hovered);

    public abstract void onSpinnerItemSelected(int column, int index);

    public abstract void drawCell(TableCell cell, int column, int row);

    public abstract ChartStyle getViewConfig();

    public abstract int getRowCount();

    public abstract float getRowHeight(int row);

    public abstract int getColumnCount();

    /** The least width the column needs. */
    public abstract float getColumnWidth(int column);

    /** The width the column would like to have. */
    public abstract float getColumnMinWidth(int column);

    /** The header rows, which stick to the top. */
    public abstract Set<Integer> getFixedRows();

    /** The leading columns, which stick to the left edge. */
    public abstract Set<Integer> getPinnedRows();

    public abstract boolean isSelectable();

    public abstract CellKind getCellKind(int column, int row);

    public abstract int getPageCount();

    public abstract String getPageDisplayName(int i);

    public abstract String getPageKey(int i);

    public abstract void selectPage(String pageName);

    public abstract void refresh();

    public final Set<Integer> getLeadingRows() {
        return getFixedRows();
    }

    public final Set<Integer> getLeadingColumns() {
        return getPinnedRows();
    }

    /**
     * Lays the columns out for the given width. Returns true when the width differs from the last
     * one, so the cells have to be laid out again.
     */
    public final boolean setCellSize(int size) {
        if (size == this.cellSize) {
            return false;
        }
        this.cellSize = size;
        layoutColumns();
        return true;
    }

    /**
     * The columns or their widths changed: they are laid out again for the last width.
     */
    public final void invalidateLayout() {
        layoutColumns();
    }

    private void layoutColumns() {
        int count = getColumnCount();
        float[] least = new float[count];
        float[] wanted = new float[count];
        float leastSum = 0;
        float growSum = 0;
        for (int i = 0; i < count; i++) {
            least[i] = getColumnWidth(i);
            wanted[i] = Math.max(least[i], getColumnMinWidth(i));
            leastSum += least[i];
            growSum += wanted[i] - least[i];
        }
        float room = this.cellSize - leastSum;
        this.horizontalScrollEnabled = room < 0;
        // Room beyond what the columns want is shared out evenly once they all have it.
        float grow = room <= 0 ? 0 : Math.min(room, growSum);
        float even = count == 0 || room <= growSum ? 0 : (room - growSum) / count;
        this.columns.clear();
        this.columnInsets.clear();
        for (int i = 0; i < count; i++) {
            float width = least[i] + (growSum > 0 ? grow * (wanted[i] - least[i]) / growSum : 0) + even;
            Column column = new Column();
            column.width = Math.round(width);
            this.columns.add(column);
            float inset = (width - least[i]) / 2;
            this.columnInsets.add(new RectF(inset, 0, inset, 0));
        }
    }
}
