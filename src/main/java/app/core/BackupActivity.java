/*
 * Backup screen activity: onCreate shows up navigation, inflates the layout and wires the queue
 * and export-start buttons to actions on a BackupPresenter built from the app singleton. Wiring
 * happens only if the inherited presenter is already set, and the casts assume createPresenter
 * produced it.
 */
package app.core;

import android.os.Bundle;
import android.view.View;

import com.valrinia.pro.R;

public class BackupActivity extends BaseActivity implements BackupPresenter.BackupView {
    private View startButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_backup);
        this.startButton = findViewById(R.id.export_config_start);
        View queueBtn = findViewById(R.id.queue_button);
        // Without a presenter, neither button gets a listener or a binding.
        if (this.presenter != null) {
            // The same action backs both the click listener and the binding
            BackupPresenter.QueueAction queueAction = new BackupPresenter.QueueAction((BackupPresenter) this.presenter);
            queueBtn.setOnClickListener(new ClickListenerAdapter(queueAction));
            ViewBinder.bind(queueBtn, queueAction);
            this.startButton.setOnClickListener(new ClickListenerAdapter(new BackupPresenter.ExportAction((BackupPresenter) this.presenter)));
        }
    }

    @Override
    public final Presenter createPresenter(ViewTag host) {
        // The presenter is built on the AppSingleton singleton.
        return new BackupPresenter(AppSingleton.getInstance(), host, this);
    }

    @Override
    public final void attachListeners() {
        // Needs onCreate to have run first, since startButton is only looked up there; it binds a
        // separate ExportAction from the one used as the click listener.
        ViewBinder.bind(this.startButton, new BackupPresenter.ExportAction((BackupPresenter) this.presenter));
    }
}
