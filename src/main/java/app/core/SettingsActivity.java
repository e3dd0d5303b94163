package app.core;

import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity implements VehicleScreen.ChannelsListener {

    private SettingsAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The list and adapter are set up only when a VehicleScreen presenter exists; otherwise
        // adapter stays null.
        final VehicleScreen presenter = (VehicleScreen) this.presenter;
        if (presenter != null) {
            adapter = new SettingsAdapter(this, presenter);
            final RecyclerView list = (RecyclerView) findViewById(R.id.list);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(adapter);
            list.addItemDecoration(new ItemListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final VehicleScreen presenter = (VehicleScreen) this.presenter;
        // Returning false tells Android not to show the options menu.
        if (presenter == null) {
            return false;
        } else {
            final List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
            // Share and Save both act on the same presenter; the two entries differ only in their
            // first boolean flag.
            items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_share_white_24dp, R.string.menu_share, null, false, true, false,
                    new VehicleScreen.ShareAction(presenter)));
            items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_save_white_24dp, R.string.menu_save, null, true, true, false,
                    new VehicleScreen.SaveAction(presenter)));
            PopupMenus.populateMenu(this, menu, 5, items);
            return true;
        }
    }

    @Override
    public final EditorPage createPresenter(final ViewTag host) {
        // Every settings screen builds its presenter on the same AppSingleton singleton.
        return new VehicleScreen(AppSingleton.getInstance(), host, this);
    }

    @Override
    public final void onItemsChanged() {
        // Whole-list change: the adapter rebinds every row, not just a range.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onItemRemoved(final int position) {
        // Each removal or insertion affects exactly one row at the given position.
        adapter.notifyItemRangeRemoved(position, 1);
    }

    @Override
    public final void onItemInserted(final int position) {
        adapter.notifyItemRangeInserted(position, 1);
    }

    @Override
    public final void onProfileChanged() {
        // A profile change redraws the whole view instead of notifying the adapter.
        // The menu shows Share or Save by the profile's state, so it is rebuilt.
        invalidateOptionsMenu();
    }
}
