package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valrinia.pro.R;

/**
 * The about screen: the app's version and its links (website, Facebook, YouTube, support,
 * privacy policy, terms of use), whose actions the LinksPanel presenter holds.
 */
public class AboutActivity extends BaseActivity {
    public static void start(final Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_about);
        final LinksPanel panel = (LinksPanel) this.presenter;
        if (panel == null) {
            return;
        }
        ((TextView) findViewById(R.id.version_text)).setText(panel.host.getLocaleFormatter().getAppVersionLabel());
        bind(R.id.website_button, R.string.about_website, new WebsiteItem(panel));
        bind(R.id.facebook_button, R.string.about_facebook, new FacebookItem(panel));
        bind(R.id.youtube_button, R.string.about_youtube, new YoutubeItem(panel));
        bind(R.id.support_button, R.string.about_support, new SupportItem(panel));
        bind(R.id.privacy_button, R.string.about_privacy, new PrivacyItem(panel));
        bind(R.id.terms_button, R.string.about_terms, new TermsItem(panel));
    }

    private void bind(final int id, final int textId, final Action2 action) {
        final TextView button = (TextView) findViewById(id);
        button.setText(textId);
        button.setVisibility(action.isVisible() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new ClickListenerAdapter(action));
    }

    @Override
    public final EditorPage createPresenter(final ViewTag tag) {
        return new LinksPanel(AppSingleton.getInstance(), tag);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
