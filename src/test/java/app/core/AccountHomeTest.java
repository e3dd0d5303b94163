package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrinia.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import app.server.ReplacementServer;

/** What the main screen shows from the app's server (campaign, home call), the upgrade and about screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountHomeTest {
    /** A 1x1 PNG image, the campaign's banner. */
    private static final byte[] BANNER = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final long HOUR = 3600000L;

    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = AccountScreens.startServer();
        server.handle("banner.png", (query, body) -> BANNER);
    }

    @After
    public void stopServer() {
        AccountScreens.stopServer(server);
    }

    /** Texts of a campaign or product, in English. */
    private static JSONArray texts(String... idsAndTexts) throws Exception {
        JSONArray texts = new JSONArray();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            texts.put(new JSONObject().put("resourceId", idsAndTexts[i]).put("languageCode", "en").put("displayString", idsAndTexts[i + 1]));
        }
        return texts;
    }

    private static JSONObject campaign(long start, long end, String image, JSONArray texts) throws Exception {
        return new JSONObject().put("startTime", start).put("endTime", end).put("bannerImage", RemoteApi.serverUrl + image).put("localizedStrings", texts);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theMainScreenShowsTheRunningCampaign() throws Exception {
        long now = System.currentTimeMillis();
        server.account.addCampaign(campaign(now - HOUR, now + 5 * HOUR / 2, "banner.png", texts("campaign_title", "Spring sale",
                "campaign_description", "ends in $END_HOURS", "campaign_shout", "-30%", "campaign_button", "Get it")));
        Activity main = AppStart.launch();
        AccountScreens.waitFor(() -> main.findViewById(R.id.campaign_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.main_upgrade_layout).getVisibility());
        View banner = main.findViewById(R.id.campaign_layout);
        assertEquals("SPRING SALE", text(banner, R.id.title_text));
        // the hours left; the unit's name is in the app's hidden text table
        assertEquals("ENDS IN 2 ", text(banner, R.id.description_text));
        assertEquals("-30%", text(banner, R.id.shout_text));
        assertEquals("Get it", text(banner, R.id.upgrade_button));
        assertTrue(AccountScreens.open(main, banner.findViewById(R.id.upgrade_button)) instanceof UpgradeActivity);
    }

    @Test
    public void aCampaignThatIsNotRunningOrWhoseImageIsMissingIsNotShown() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray texts = texts("campaign_title", "Sale");
        server.account.addCampaign(campaign(now - 2 * HOUR, now - HOUR, "banner.png", texts));
        server.account.addCampaign(campaign(now + HOUR, now + 2 * HOUR, "banner.png", texts));
        Activity main = AppStart.launch();
        AccountScreens.waitFor(() -> server.account.getHomecalls().size() == 1);
        AccountScreens.settle();
        assertEquals(View.GONE, main.findViewById(R.id.campaign_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_upgrade_layout).getVisibility());

        // a running campaign whose image can't be had
        server.stop();
        server = AccountScreens.startServer();
        AtomicInteger asked = new AtomicInteger();
        server.handle("gone.png", (query, body) -> {
            asked.incrementAndGet();
            throw new IllegalArgumentException("no such image");
        });
        server.account.addCampaign(campaign(now - HOUR, now + HOUR, "gone.png", texts));
        Activity again = AppStart.launch();
        AccountScreens.waitFor(() -> asked.get() == 1);
        AccountScreens.settle();
        assertEquals(View.GONE, again.findViewById(R.id.campaign_layout).getVisibility());
    }

    @Test
    public void theHomeCallIsMadeAtMostOnceAWeek() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("uiprefs_main", Context.MODE_PRIVATE);
        AppStart.launch();
        AccountScreens.waitFor(() -> prefs.contains("mainLatestHomeCall"));
        assertEquals(1, server.account.getHomecalls().size());
        assertEquals("en", server.account.getHomecalls().get(0).getString("languageCode"));

        // again the same week: none
        AppStart.launch();
        AccountScreens.settle();
        assertEquals(1, server.account.getHomecalls().size());

        // eight days later, and after a clock that was set ahead
        long weekAgo = System.currentTimeMillis() - 8 * 24 * HOUR;
        long ahead = System.currentTimeMillis() + 24 * HOUR;
        prefs.edit().putLong("mainLatestHomeCall", weekAgo).commit();
        AppStart.launch();
        AccountScreens.waitFor(() -> prefs.getLong("mainLatestHomeCall", 0) != weekAgo);
        prefs.edit().putLong("mainLatestHomeCall", ahead).commit();
        AppStart.launch();
        AccountScreens.waitFor(() -> prefs.getLong("mainLatestHomeCall", 0) != ahead);
        assertEquals(3, server.account.getHomecalls().size());

        // a call that fails is made again at the next start
        prefs.edit().putLong("mainLatestHomeCall", weekAgo).commit();
        server.stop();
        AppStart.launch();
        AccountScreens.settle();
        assertEquals(weekAgo, prefs.getLong("mainLatestHomeCall", 0));
        server = AccountScreens.startServer();
        AppStart.launch();
        AccountScreens.waitFor(() -> server.account.getHomecalls().size() == 1);
    }

    @Test
    public void theUpgradeScreenListsTheProductsAndTheAppStaysUnpaid() throws Exception {
        server.account.addProduct(new JSONObject().put("buttonUrl", "https://shop.example/pro")
                .put("localizedStrings", texts("product_title", "Pro", "product_description", "Every feature", "product_button", "Buy")));
        server.account.addProduct(new JSONObject().put("localizedStrings", texts("product_title", "Coming soon")));
        Activity main = AppStart.launch();
        // the trial's main screen offers the upgrade under "Recommended"
        Activity upgrade = AccountScreens.open(main, main.findViewById(R.id.main_recommended_button));
        assertTrue(upgrade instanceof UpgradeActivity);
        ViewGroup products = upgrade.findViewById(R.id.products_layout);
        AccountScreens.waitFor(() -> products.getChildCount() == 2);
        View pro = products.getChildAt(0);
        assertEquals("Pro", text(pro, R.id.title_text));
        assertEquals("Every feature", text(pro, R.id.description_text));
        assertEquals("Buy", text(pro, R.id.upgrade_button));
        assertFalse(products.getChildAt(1).findViewById(R.id.upgrade_button).isEnabled());

        pro.findViewById(R.id.upgrade_button).performClick();
        Intent shop = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/pro", shop.getDataString());
        // nothing is bought in the app: the licence has no capability
        assertEquals(0L, new AuthProxy(AppSingleton.getInstance()).flags);

        // without the server the screen says so
        server.stop();
        Activity offline = AccountScreens.open(main, main.findViewById(R.id.main_recommended_button));
        AccountScreens.waitFor(() -> offline.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) offline.findViewById(R.id.products_layout)).getChildCount());
    }

    @Test
    public void theAboutScreenOpensEachOfItsLinks() throws Exception {
        Activity about = AccountScreens.openMenu(AppStart.launch(), "About");
        assertTrue(about instanceof AboutActivity);
        int[] buttons = {R.id.website_button, R.id.facebook_button, R.id.youtube_button, R.id.support_button,
                R.id.privacy_button, R.id.terms_button};
        String[] hosts = {"www.app-site.example", "www.facebook.com", "www.youtube.com", "www.app-site.example",
                "www.iubenda.com", "www.app-site.example"};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent link = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(hosts[i], link.getData().getHost());
        }
    }
}
