package app.core;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

/**
 * The settings list (vehicle profiles, devices, units and general settings, the account and the
 * expert settings), whose rows the ShareTask presenter holds. The main screen opens it through
 * the navigator's startPreference.
 */
public class ChannelPickerActivity extends BaseActivity implements ShareTask.ItemListener {
    private SettingsAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final ShareTask presenter = (ShareTask) this.presenter;
        if (presenter != null) {
            this.adapter = new SettingsAdapter(this, presenter);
            final RecyclerView list = (RecyclerView) findViewById(R.id.list);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(this.adapter);
            list.addItemDecoration(new ItemListener(this));
        }
    }

    @Override
    public final EditorPage createPresenter(final ViewTag tag) {
        return new ShareTask(AppSingleton.getInstance(), tag, this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemsChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemInserted(final int index) {
        this.adapter.notifyItemRangeInserted(index, 1);
    }

    @Override
    public final void onItemRemoved(final int index) {
        this.adapter.notifyItemRangeRemoved(index, 1);
    }

    @Override
    public final void selectItem(final int position) {
        ((RecyclerView) findViewById(R.id.list)).scrollToPosition(position);
    }
}
