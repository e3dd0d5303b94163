package app.core;

import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity2 extends BaseActivity implements SettingsPresenter.Listener
{
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without a presenter no layout is set and adapter stays null, so the listener callbacks
		// below must not run in that state.
		if (presenter == null)
			return;

		setContentView(R.layout.activity_settings);

		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		this.adapter = new SettingsAdapter(this, (SettingsPresenter) presenter);

		RecyclerView listView = (RecyclerView)findViewById(R.id.list);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setAdapter(adapter);
		listView.addItemDecoration(new ItemListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Without a presenter no options menu is shown.
		if (presenter == null)
			return false;

		List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
		// The reset item runs the presenter's reset action.
		items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_clear_white_24dp, R.string.menu_reset_to_defaults, null, true, false, false, ((SettingsPresenter) presenter).newResetAction()));

		PopupMenus.populateMenu(this, menu, 5, items);
		return true;
	}

	/*
		SettingsPresenter.Listener
	 */

	@Override public final EditorPage createPresenter(ViewTag resetPage) {
		// This activity is passed as the listener, so presenter changes reach the adapter through
		// the callbacks below.
		return new SettingsPresenter(AppSingleton.getInstance(), resetPage, this);
	}

	@Override public final void onItemsChanged() {
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Each insert or remove notifies the adapter of exactly one item at index.
	 */
	@Override public final void onItemInserted(int index) {
		this.adapter.notifyItemRangeInserted(index, 1);
	}

	@Override public final void onItemRemoved(int index) {
		this.adapter.notifyItemRangeRemoved(index, 1);
	}

	@Override public final void editText(String title, String preformattedMessage, String url, boolean html) {
		FileListActivity.launch(this, title, preformattedMessage, url, html);
	}

	/*
		Private
	 */

	private SettingsAdapter adapter;
}
