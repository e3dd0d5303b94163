package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrinia.pro.R;

/**
 * The upgrade screen: the products that the server offers, each with its texts and a button that
 * opens its link.
 */
public class UpgradeActivity extends BaseActivity implements UpgradePresenter.Callbacks {
    private View progressLayout;
    private TextView messageView;
    private ViewGroup productsLayout;

    public static void start(final Context context) {
        context.startActivity(new Intent(context, UpgradeActivity.class));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_upgrade);
        this.progressLayout = findViewById(R.id.progress_layout);
        this.messageView = (TextView) findViewById(R.id.message);
        this.productsLayout = (ViewGroup) findViewById(R.id.products_layout);
    }

    @Override
    public final EditorPage createPresenter(final ViewTag tag) {
        return new UpgradePresenter(AppSingleton.getInstance(), tag, this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the product rows from the presenter.
     */
    @Override
    public final void updateView() {
        final UpgradePresenter presenter = (UpgradePresenter) this.presenter;
        if (presenter == null || this.productsLayout == null) {
            return;
        }
        this.progressLayout.setVisibility(presenter.loading ? View.VISIBLE : View.GONE);
        this.messageView.setVisibility(presenter.message != null ? View.VISIBLE : View.GONE);
        this.messageView.setText(presenter.message);
        this.productsLayout.removeAllViews();
        if (presenter.products == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(this);
        for (final ApiResult.Product product : presenter.products) {
            final View row = inflater.inflate(R.layout.view_upgrade_product_item, this.productsLayout, false);
            ((TextView) row.findViewById(R.id.title_text)).setText(presenter.getText(product, "product_title"));
            ((TextView) row.findViewById(R.id.description_text)).setText(presenter.getText(product, "product_description"));
            final Button button = (Button) row.findViewById(R.id.upgrade_button);
            final UpgradePresenter.ProductClick click = new UpgradePresenter.ProductClick(presenter, product);
            button.setText(presenter.getText(product, "product_button"));
            button.setEnabled(click.isEnabled());
            button.setOnClickListener(new ClickListenerAdapter(click));
            this.productsLayout.addView(row);
        }
    }
}
