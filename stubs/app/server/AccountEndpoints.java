// Stand-in part of the replacement server (see ReplacementServer): the account, campaign, product
// and home-call paths of the app's own web API, which is not reachable. Accounts live in memory:
// "auth/register" adds one, "auth/login" checks its password, "auth/reset-password" answers for a
// known address. "campaigns" and "products" list what a run added (addCampaign, addProduct);
// "homecall" keeps each home call it gets.
package app.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccountEndpoints {
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final List<JSONObject> campaigns = new ArrayList<>();
    private final List<JSONObject> products = new ArrayList<>();
    private final List<JSONObject> homecalls = new ArrayList<>();
    private final List<String> resets = new ArrayList<>();

    private AccountEndpoints() {
    }

    /** Adds the account paths to a server and returns their state. */
    public static AccountEndpoints install(ReplacementServer server) {
        final AccountEndpoints endpoints = new AccountEndpoints();
        server.handle("auth/register", (query, body) -> endpoints.register(body));
        server.handle("auth/login", (query, body) -> endpoints.login(body));
        server.handle("auth/reset-password", (query, body) -> endpoints.reset(body));
        server.handle("campaigns", (query, body) -> endpoints.list("campaigns", endpoints.campaigns));
        server.handle("products", (query, body) -> endpoints.list("products", endpoints.products));
        server.handle("homecall", (query, body) -> endpoints.homecall(body));
        return endpoints;
    }

    private static JSONObject status(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private synchronized JSONObject register(JSONObject body) throws JSONException {
        final String email = body.optString("email", "");
        final String screenName = body.optString("screenName", "");
        if (email.isEmpty() || screenName.isEmpty()) {
            return status(false, "E-mail address and screen name are needed");
        }
        if (accounts.containsKey(email)) {
            return status(false, "An account for " + email + " exists already");
        }
        final JSONObject account = new JSONObject().put("email", email).put("screenName", screenName)
                .put("password", body.optString("password", ""));
        accounts.put(email, account);
        return status(true, "Account " + screenName + " registered").put("screenName", screenName);
    }

    /** A login with a password needs the account's password; a Google login (none) needs the account. */
    private synchronized JSONObject login(JSONObject body) throws JSONException {
        final JSONObject account = accounts.get(body.optString("email", ""));
        final boolean google = body.isNull("password") || !body.has("password");
        if (account == null || (!google && !account.getString("password").equals(body.getString("password")))) {
            return status(false, "Wrong e-mail address or password");
        }
        return status(true, "Logged in as " + account.getString("screenName")).put("screenName", account.getString("screenName"));
    }

    private synchronized JSONObject reset(JSONObject body) throws JSONException {
        final String email = body.optString("email", "");
        if (!accounts.containsKey(email)) {
            return status(false, "No account for " + email);
        }
        resets.add(email);
        return status(true, "A link to set a new password was sent to " + email);
    }

    private synchronized JSONObject list(String key, List<JSONObject> items) throws JSONException {
        return new JSONObject().put(key, new JSONArray(new ArrayList<>(items)));
    }

    private synchronized JSONObject homecall(JSONObject body) throws JSONException {
        homecalls.add(body);
        return new JSONObject().put("result", status(true, null));
    }

    /** A campaign as the app reads it (start and end in ms, banner image address, texts). */
    public synchronized void addCampaign(JSONObject campaign) {
        campaigns.add(campaign);
    }

    /** A product as the app reads it (icon, button address, red button, texts). */
    public synchronized void addProduct(JSONObject product) {
        products.add(product);
    }

    public synchronized List<JSONObject> getHomecalls() {
        return new ArrayList<>(homecalls);
    }

    /** The addresses that a password reset was sent to. */
    public synchronized List<String> getResets() {
        return new ArrayList<>(resets);
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email);
    }
}
