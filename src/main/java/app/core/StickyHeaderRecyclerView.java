/*
 * A RecyclerView that shows a grid from a GridDataSource behind two header rows and shadow strips,
 * laid out by StickyGridLayout. setContent builds the adapter and layout manager, both sized to
 * the content width, and size changes or any spinner selection rebind the whole grid through
 * notifyDataSetChanged. Header views come from an optional HeaderListener; grid cells are
 * TileViews or DropdownSpinnerViews chosen from the data source's cell kind.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrinia.pro.R;

import androidx.recyclerview.widget.RecyclerView;

public final class StickyHeaderRecyclerView extends RecyclerView implements DropdownSpinnerView.OnSelectionListener {
    public GridAdapter adapter;
    public StickyGridLayout layoutManager;
    /**
     * System.nanoTime of the last touch event seen by onInterceptTouchEvent, updated before the
     * superclass decides.
     */
    public long lastTouchNanos;
    private HeaderListener listener;

    /**
     * Holds the cell type fixed at creation so binding can switch on it without recomputing it
     * from the position.
     */
    public static final class CellViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final StickyGridLayout.CellType type;

        public CellViewHolder(View view, StickyGridLayout.CellType cellType) {
            super(view);
            this.view = view;
            this.type = cellType;
        }
    }

    /**
     * Supplies and fills the two header rows; with no listener they are plain empty Views and
     * binding does nothing.
     */
    public interface HeaderListener {
        View createStickyHeaderView();

        View createHeaderView();

        void onHeaderBound(View view);

        void onStickyHeaderBound(View view);
    }

    public StickyHeaderRecyclerView(Context context) {
        super(context);
    }

    public StickyHeaderRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public StickyHeaderRecyclerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Content width is the view width minus horizontal padding, e.g. 1080 - 16 - 16 = 1048; before
     * the first layout the width can be 0, and onSizeChanged applies the real value. This must run
     * before onSizeChanged or onSelectionChanged, which use adapter and layoutManager.
     */
    public final void setContent(GridDataSource gridDataSource) {
        this.adapter = new GridAdapter(gridDataSource);
        this.layoutManager = new StickyGridLayout(getContext(), gridDataSource);
        this.layoutManager.setCellSize(getWidth() - getPaddingLeft() - getPaddingRight());
        // With no item animator, the full notifyDataSetChanged rebinds happen without change
        // animations.
        setItemAnimator(null);
        setLayoutManager(this.layoutManager);
        setAdapter(this.adapter);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        this.lastTouchNanos = System.nanoTime();
        return super.onInterceptTouchEvent(motionEvent);
    }

    public final void setListener(HeaderListener headerListener) {
        this.listener = headerListener;
    }

    @Override
    public final void onSizeChanged(int width, int i, int oldWidth, int oldHeight) {
        this.layoutManager.setCellSize(width - getPaddingLeft() - getPaddingRight());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onSelectionChanged() {
        this.adapter.notifyDataSetChanged();
    }

    public final class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private StickyHeaderRecyclerView owner;
        private final GridDataSource dataSource;
        /**
         * Indexed by the ordinal returned from getItemViewType, so onCreateViewHolder maps it back
         * to the CellType.
         */
        private final StickyGridLayout.CellType[] viewTypes;

        public GridAdapter(GridDataSource gridDataSource) {
            this.owner = StickyHeaderRecyclerView.this;
            this.dataSource = gridDataSource;
            this.viewTypes = StickyGridLayout.CellType.values();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            CellViewHolder cellViewHolder = (CellViewHolder) viewHolder;
            switch (cellViewHolder.type) {
                case StickyHeader:
                    // Header binding is skipped when no listener is set.
                    if (this.owner.listener != null) {
                        this.owner.listener.onStickyHeaderBound(cellViewHolder.view);
                        return;
                    }
                    return;
                case Header:
                    if (this.owner.listener != null) {
                        this.owner.listener.onHeaderBound(cellViewHolder.view);
                        return;
                    }
                    return;
                case SpinnerCell:
                    GridDataSource gridDataSource = this.dataSource;
                    DropdownSpinnerView dropdownSpinnerView = (DropdownSpinnerView) cellViewHolder.view;
                    // Cell index is position minus 10; the remainder by column count is the first
                    // argument and the quotient the second: with 3 columns, position 17 gives 1
                    // and 2.
                    int size = (i - 10) % this.owner.layoutManager.gridModel.columns.size();
                    gridDataSource.bindSpinner(dropdownSpinnerView, size, (i - 10) / this.owner.layoutManager.gridModel.columns.size());
                    return;
                case NormalCell:
                    GridDataSource gridDataSource2 = this.dataSource;
                    TileView tileView = (TileView) cellViewHolder.view;
                    int size2 = (i - 10) % this.owner.layoutManager.gridModel.columns.size();
                    gridDataSource2.drawCell(tileView, size2, (i - 10) / this.owner.layoutManager.gridModel.columns.size());
                    return;
                case Shadow:
                default:
                    return;
            }
        }

        // Positions below 10 are header and shadow rows; grid cells start at position 10.
        @Override
        public final int getItemViewType(int i) {
            // Position 0 is Header, 1 StickyHeader, 2 to 9 Shadow; from 10 up the data source's
            // Spinner kind picks SpinnerCell and any other kind NormalCell.
            StickyGridLayout stickyGridLayout = this.owner.layoutManager;
            return (i < 10 ? i >= 2 ? StickyGridLayout.CellType.Shadow : i == 1 ? StickyGridLayout.CellType.StickyHeader : StickyGridLayout.CellType.Header : stickyGridLayout.gridModel.getCellKind((i - 10) % stickyGridLayout.gridModel.columns.size(), (i - 10) / stickyGridLayout.gridModel.columns.size()) == GridDataSource.CellKind.Spinner ? StickyGridLayout.CellType.SpinnerCell : StickyGridLayout.CellType.NormalCell).ordinal();
        }

        @Override
        public final int getItemCount() {
            StickyGridLayout stickyGridLayout = this.owner.layoutManager;
            // The count covers 1000 rows beyond getRowCount plus the 10 fixed positions: 5 rows
            // and 3 columns give 1005 * 3 + 10 = 3025. With no columns it is 10, so the divisions
            // by column count are never reached.
            return (stickyGridLayout.gridModel.getRowCount() + 1000) * stickyGridLayout.gridModel.columns.size() + 10;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            CellViewHolder cellViewHolder;
            StickyGridLayout.CellType cellType = this.viewTypes[i];
            switch (cellType) {
                case StickyHeader:
                    cellViewHolder = new CellViewHolder(this.owner.listener != null ? this.owner.listener.createStickyHeaderView() : new View(this.owner.getContext()), cellType);
                    break;
                case Header:
                    cellViewHolder = new CellViewHolder(this.owner.listener != null ? this.owner.listener.createHeaderView() : new View(this.owner.getContext()), cellType);
                    break;
                case SpinnerCell:
                    DropdownSpinnerView dropdownSpinnerView = new DropdownSpinnerView(this.owner.getContext(), this.dataSource.getViewConfig());
                    dropdownSpinnerView.setListener(this.owner);
                    cellViewHolder = new CellViewHolder(dropdownSpinnerView, cellType);
                    break;
                case Shadow:
                    // Shadow rows are plain Views filled with the gridview_sticky_shadow color.
                    View view = new View(this.owner.getContext());
                    view.setBackgroundColor(this.owner.getResources().getColor(R.color.gridview_sticky_shadow));
                    cellViewHolder = new CellViewHolder(view, cellType);
                    break;
                case NormalCell:
                // Any unmatched type falls through to a TileView.
                default:
                    cellViewHolder = new CellViewHolder(new TileView(this.owner.getContext(), this.dataSource.getViewConfig()), cellType);
                    break;
            }
            return cellViewHolder;
        }
    }
}
