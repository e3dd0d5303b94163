/*
 * Shows folder contents in a RecyclerView through a FileBrowserAdapter presenter, which
 * createPresenter builds from the app singleton and navigator. The presenter keeps a stack of
 * folders. onChanged reads the top entry to set the title and choose among the list, empty and
 * no-permission views, then refreshes the thumbnail adapter. Home and back both ask the presenter
 * to goBack and leave only when it returns true.
 */
package app.core;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

public class PickFileActivity extends BaseActivity implements FileBrowserAdapter.ChangeListener {

	private View emptyView;
	private View noPermissionView;
	private RecyclerView listView;
	private FileThumbnailAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		FileBrowserAdapter presenter = (FileBrowserAdapter) this.presenter;
		// Layout and adapter are set up only when a presenter exists; otherwise no content view is
		// set.
		if (presenter != null) {
			setContentView(R.layout.activity_pick_file);
			listView = (RecyclerView) findViewById(R.id.list);
			emptyView = findViewById(R.id.empty_layout);
			noPermissionView = findViewById(R.id.no_permission_layout);
			adapter = new FileThumbnailAdapter(this, listView, presenter, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		FileBrowserAdapter presenter = (FileBrowserAdapter) this.presenter;
		if (presenter != null) {
			List<PopupMenus.PopupMenuItem> entries = new ArrayList<>();

			FileBrowserAdapter.ReloadAction place = new FileBrowserAdapter.ReloadAction(presenter);
			// The single menu entry, with the cancel label and clear icon, runs a ReloadAction on
			// the presenter.
			entries.add(new PopupMenus.PopupMenuItem(R.drawable.ic_clear_white_24dp, R.string.alert_cancel_button, null, true, false, false, place));

			PopupMenus.populateMenu(this, menu, 5, entries);
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			// The activity finishes only when goBack returns true; home counts as handled either
			// way.
			if (((FileBrowserAdapter) presenter).goBack())
				finish();
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		if (((FileBrowserAdapter) presenter).goBack())
			super.onBackPressed();
	}

	@Override
	public final Presenter createPresenter(ViewTag navigator) {
		return new FileBrowserAdapter(AppSingleton.getInstance(), navigator, this);
	}

	@Override
	public final void onChanged() {
		FileBrowserAdapter presenter = (FileBrowserAdapter) this.presenter;

		// Needs a non-empty stack, whose last entry is the folder on screen.
		setTitle(presenter.stack.get(presenter.stack.size() - 1).folder.getName());

		// Exactly one view is shown: the list for a permitted non-empty folder, the empty view for
		// a permitted empty one, and the no-permission view otherwise.
		listView.setVisibility(presenter.filesVisible && presenter.stack.get(presenter.stack.size() - 1).items.size() > 0 ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(presenter.filesVisible && presenter.stack.get(presenter.stack.size() - 1).items.size() == 0 ? View.VISIBLE : View.GONE);
		noPermissionView.setVisibility(!presenter.filesVisible ? View.VISIBLE : View.GONE);

		adapter.notifyDataSetChanged();
	}
}
