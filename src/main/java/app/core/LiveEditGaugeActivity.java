/*
 * Edits a widget's settings in a list with cancel and OK buttons, driven by a WidgetSettings
 * presenter that createPresenter builds with this activity as its listener. onCreate sets up the
 * list and buttons only if the inherited presenter field is non-null after super.onCreate. The
 * listener callbacks turn presenter changes into adapter notifications, so they rely on the
 * adapter built in onCreate.
 */
package app.core;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

public class LiveEditGaugeActivity extends BaseActivity implements WidgetSettings.WidgetListener {
    private SettingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_live_edit_gauge);
        // Up navigation is enabled only when an action bar exists.
        if (getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (this.presenter != null) {
            WidgetSettings widgetSettings = (WidgetSettings) this.presenter;
            if (widgetSettings != null) {
                this.adapter = new SettingsAdapter(this, (WidgetSettings) this.presenter);
                RecyclerView list = (RecyclerView) this.findViewById(R.id.list);
                list.setLayoutManager(new LinearLayoutManager(this));
                list.setAdapter(this.adapter);
                final LiveEditGaugeActivity activity = this;
                this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        activity.finish();
                    }
                });
                View button = this.findViewById(R.id.ok);
                // The same save action both handles OK clicks and is bound to the button through
                // ViewBinder.
                WidgetSettings.WidgetSaveAction saveAction = new WidgetSettings.WidgetSaveAction((WidgetSettings) this.presenter);
                button.setOnClickListener(new ClickListenerAdapter(saveAction));
                ViewBinder.bind(button, saveAction);
            }
        }

    }

    @Override
    public final EditorPage createPresenter(ViewTag viewTag) {
        // Passes the app singleton, the view tag and this activity, which implements
        // WidgetSettings.WidgetListener.
        return new WidgetSettings(AppSingleton.getInstance(), viewTag, this);
    }

    @Override
    public final void onItemsChanged() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onItemInserted(int position) {
        // Reports exactly one inserted row at the position; onItemRemoved reports one removed row
        // the same way.
        this.adapter.notifyItemRangeInserted(position, 1);
    }

    @Override
    public final void onItemRemoved(int position) {
        this.adapter.notifyItemRangeRemoved(position, 1);
    }
}
