package app.core;

import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity implements ChannelsPage.ItemListener {

    private SettingsAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The list and adapter are set up only when a ChannelsPage presenter exists; otherwise
        // adapter stays null.
        final ChannelsPage presenter = (ChannelsPage) this.presenter;
        if (presenter != null) {
            adapter = new SettingsAdapter(this, presenter);
            final ItemListView list = (ItemListView) findViewById(R.id.list);
            list.setLayoutManager(new ListLayoutManager());
            list.setAdapter(adapter);
            list.addItemListener(new SettingsItemListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final ChannelsPage presenter = (ChannelsPage) this.presenter;
        // Returning false tells Android not to show the options menu.
        if (presenter == null) {
            return false;
        } else {
            final List<MenuHelper.PopupMenuItem> items = new ArrayList<>();
            // Share and Save both act on the same presenter; the two entries differ only in their
            // first boolean flag.
            items.add(new MenuHelper.PopupMenuItem(R.drawable.ic_share_white_24dp, R.string.menu_share, null, false, true, false,
                    new ShareAction(presenter)));
            items.add(new MenuHelper.PopupMenuItem(R.drawable.ic_save_white_24dp, R.string.menu_save, null, true, true, false,
                    new SaveAction(presenter)));
            MenuHelper.populateMenu(this, menu, 5, items);
            return true;
        }
    }

    @Override
    public final EditorPage createPresenter(final PresenterHost host) {
        // Every settings screen builds its presenter on the same AppState singleton.
        return new ChannelsPage(AppState.getSingleton(), host, this);
    }

    @Override
    public final void onItemsChanged() {
        // Whole-list change: the adapter rebinds every row, not just a range.
        adapter.observable.notifyChanged();
    }

    @Override
    public final void onItemRemoved(final int position) {
        // Each removal or insertion affects exactly one row at the given position.
        adapter.observable.notifyRangeRemoved(position, 1);
    }

    @Override
    public final void onItemInserted(final int position) {
        adapter.observable.notifyRangeInserted(position, 1);
    }

    @Override
    public final void onProfileChanged() {
        // A profile change redraws the whole view instead of notifying the adapter.
        refreshView();
    }
}
