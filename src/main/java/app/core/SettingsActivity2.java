package app.core;

import android.os.Bundle;
import android.view.Menu;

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

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.adapter = new SettingsAdapter(this, presenter);

		RecyclerView listView = (RecyclerView)findViewById(R.id.list);
		listView.setLayoutManager(new LinearLayoutManager());
		listView.setAdapter(adapter);
		listView.ˋ(new ItemListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Without a presenter no options menu is shown.
		if (presenter == null)
			return false;

		List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
		// The reset item runs the presenter's reset action.
		items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_clear_white_24dp, R.string.menu_reset_to_defaults, null, true, false, false, presenter.newResetAction()));

		PopupMenus.populateMenu(this, menu, 5, items);
		return true;
	}

	/*
		SettingsPresenter.Listener
	 */

	@Override public final EditorPage createPresenter(ViewTag resetPage) {
		// This activity is passed as the listener, so presenter changes reach the adapter through
		// the callbacks below.
		return new SettingsPresenter(AppState.getInstance(), resetPage, this);
	}

	@Override public final void onDataChanged() {
		this.adapter.mObservable.notifyChanged();
	}

	/**
	 * Each insert or remove notifies the adapter of exactly one item at index.
	 */
	@Override public final void onItemInserted(int index) {
		this.adapter.mObservable.ـ(index, 1);
	}

	@Override public final void onItemRemoved(int index) {
		this.adapter.mObservable.ॱʼ(index, 1);
	}

	@Override public final void showDialog(String title, String preformattedMessage, String url, boolean html) {
		FileListActivity.launch(this, title, preformattedMessage, url, html);
	}

	/*
		Private
	 */

	private SettingsAdapter adapter;
}
