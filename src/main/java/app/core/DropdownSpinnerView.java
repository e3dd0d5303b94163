/*
 * Shows the current choice for one option of a GridDataSource as a clickable tile, and on click
 * opens a popup list of the alternatives. setSpinnerContent must be called before any click,
 * because it stores the data source and indices and draws the current item into the embedded
 * TileView. A click builds a modal ListPopupWindow whose adapter draws each option through the
 * same data source. Picking a different position updates selectedIndex, reports the choice to the
 * data source and then notifies the optional listener.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;

/**
 * Suppressed because the view defines only this two-argument constructor.
 */
@SuppressLint("ViewConstructor")
public final class DropdownSpinnerView extends FrameLayout implements ViewConfigurator, View.OnClickListener {

    public interface OnSelectionListener {
        void onSelectionChanged();
    }

    public DropdownSpinnerView(Context context, ChartStyle chartStyle) {
        super(context);
        this.context = context;
        this.contentView = new TileView(this.context, chartStyle);
        // -1 is MATCH_PARENT, so the tile fills the frame in both directions.
        this.contentView.setLayoutParams(new LayoutParams(-1, -1));
        addView(this.contentView);
        // The whole frame acts as the click target that opens the popup.
        setOnClickListener(this);
    }

    final Context context;
    GridDataSource dataSource;
    int groupIndex;
    int childIndex;
    int selectedIndex;
    OnSelectionListener listener;
    private TileView contentView;
    private int bgColor;

    public final void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setSpinnerContent(GridDataSource gridDataSource, int selectedIndex, int childIndex, int flags) {
        this.dataSource = gridDataSource;
        // The second argument is stored as groupIndex and the fourth as selectedIndex. For
        // example, setSpinnerContent(ds, 2, 0, 5) records group 2, child 0 and selection 5, then
        // draws item 5.
        this.groupIndex = selectedIndex;
        this.childIndex = childIndex;
        this.selectedIndex = flags;
        this.dataSource.drawSpinnerItem(this.contentView, groupIndex, childIndex, flags, false);
    }

    @Override
    public final void setBgColor(int color) {
        // Skips the call when the color is unchanged. bgColor starts at 0, so a first call with 0
        // never sets the background.
        if (this.bgColor != color) {
            this.bgColor = color;
            setBackgroundColor(this.bgColor);
        }
    }

    @Override
    public final void onClick(View view) {
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setModal(true);
        popup.setAnchorView(view);
        popup.setAdapter(new SpinnerOptionAdapter());
        DropdownSpinnerView owner = DropdownSpinnerView.this;
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the option that is already selected only dismisses the popup, with no
                // callbacks.
                if (owner.selectedIndex != position) {
                    owner.selectedIndex = position;
                    // The data source is updated before the listener runs, so the listener sees
                    // the new choice.
                    owner.dataSource.onSpinnerItemSelected(owner.groupIndex, position);
                    if (owner.listener != null) {
                        owner.listener.onSelectionChanged();
                    }
                }
                popup.dismiss();
            }
        });
        popup.show();
        // Called after show so that the list exists and can be positioned on the current option.
        popup.setSelection(this.selectedIndex);
    }

    final class SpinnerOptionAdapter extends BaseAdapter {
        private DropdownSpinnerView host;

        private SpinnerOptionAdapter() {
            this.host = DropdownSpinnerView.this;
        }

        @Override
        public final int getCount() {
            // With no data source the popup is empty instead of throwing.
            return host.dataSource != null ? host.dataSource.getSpinnerItemCount(host.groupIndex) : 0;
        }

        @Override
        public final Object getItem(int position) {
            // Options are identified by their position only.
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new tile is built on each call and convertView is ignored. The row height comes
            // from the host's layout params, so the host must already have them.
            TileView tile = new TileView(host.context, host.dataSource.getViewConfig());
            tile.setLayoutParams(new AbsListView.LayoutParams(-1, host.getLayoutParams().height));
            host.dataSource.drawSpinnerItem(tile, host.groupIndex, host.childIndex, position, true);
            return tile;
        }
    }
}
