/*
 * Turns UTF-8 JSON bytes into lookup tables: command URLs by key, camera modes by value, setting
 * groups by id and by name merged over all modes, and filters grouped by the setting id they
 * blacklist. Instances come only from parse, which builds an empty config and fills it through
 * readConfig in one pass. Any encoding or JSON error discards the partly filled instance, so
 * callers get either a complete config or null. Entries that lack a required number are skipped,
 * and Integer.MAX_VALUE marks an absent field.
 */
package app.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration read from JSON data.
 */
public class RemoteConfig {

    private static final String logTag = RemoteConfig.class.getSimpleName();

    boolean dirty;

    private final HashMap<String, String> commandUrls = new HashMap<String, String>();

    /**
     * Keyed by each mode's value field from the JSON.
     */
    private final HashMap<Integer, ModeConfig> modesById = new HashMap<Integer, ModeConfig>();

    /**
     * Merged over all modes; when two modes share a setting id, the mode read later wins.
     */
    final HashMap<Integer, StreamSettings> optionGroupsById = new HashMap<Integer, StreamSettings>();

    final HashMap<String, StreamSettings> optionGroupsByName = new HashMap<String, StreamSettings>();

    /**
     * Keyed by the blacklist setting id; filters with no blacklist, or a blacklist without
     * setting_id, share the key Integer.MAX_VALUE.
     */
    final HashMap<Integer, List<IdTracker>> filtersBySettingId = new HashMap<Integer, List<IdTracker>>();

    private RemoteConfig() { }

    /**
     * Parses raw data as a configuration.
     * @param data The raw data.
     * @return The configuration, or {@code null} in case of invalid data.
     */
    public static RemoteConfig parse(byte[] data) {
        String jsonString = null;
        Throwable e = null;
        RemoteConfig instance = null;

        // Null data returns null without any parsing.
        if (data != null) {
            try {
                jsonString = new String(data, "UTF-8");
                JSONObject rootObject = new JSONObject(jsonString);
                instance = new RemoteConfig();
                instance.readConfig(rootObject);
            } catch (UnsupportedEncodingException x) {
                e = x;
            } catch (JSONException x) {
                e = x;
            }

            if (e != null) {
                StringWriter w = new StringWriter();
                PrintWriter pw = new PrintWriter(w);
                e.printStackTrace(pw);
                pw.flush();
                // Dropping the instance here keeps a config that readConfig only half filled from
                // reaching callers.
                instance = null;
            }
        }
        return instance;
    }

    private void readConfig(JSONObject rootObject) throws JSONException {
        // read which command keys map to which URLs
        JSONArray commands = rootObject.optJSONArray("commands");
        if (commands != null) {
            for (int i = 0; i < commands.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object, which makes
                // parse return null.
                JSONObject command = commands.getJSONObject(i);
                String key = command.optString("key");
                String value = command.optString("url");
                if ((key != null) && (value != null)) {
                    commandUrls.put(key, value);
                }
            }
        }
        // read in available modes
        JSONArray modes = rootObject.optJSONArray("modes");
        if (modes != null) {
            for (int i = 0; i < modes.length(); i++) {
                ModeConfig mode = null;
                JSONObject json1 = modes.getJSONObject(i);
                String path = json1.optString("path_segment");
                String name = json1.optString("display_name");
                // Integer.MAX_VALUE stands for a missing or unusable value; such a mode is ignored
                // along with all its settings.
                int value = json1.optInt("value", Integer.MAX_VALUE);
                if ((path != null) && (name != null) && (value != Integer.MAX_VALUE)) {
                    mode = new ModeConfig(value);
                    JSONArray settings = json1.optJSONArray("settings");
                    if (settings != null) {
                        for (int j = 0; j < settings.length(); j++) {
                            StreamSettings settingsObject = null;
                            JSONObject setting = settings.getJSONObject(j);
                            // A setting without an id leaves settingsObject null and is skipped
                            // below.
                            int settingId = setting.optInt("id", Integer.MAX_VALUE);
                            if (settingId != Integer.MAX_VALUE) {
                                settingsObject = new StreamSettings(settingId);
                                JSONArray options = setting.optJSONArray("options");
                                if (options != null) {
                                    for (int k = 0; k < options.length(); k++) {
                                        VersionedFeature v = null;
                                        JSONObject option = options.getJSONObject(k);
                                        String optionName = option.optString("display_name");
                                        int optionValue = option.optInt("value", Integer.MAX_VALUE);
                                        // Options that lack a numeric value are dropped; the rest
                                        // keep their setting id, value and display name.
                                        if (optionName != null && optionValue != Integer.MAX_VALUE) {
                                            v = new VersionedFeature(settingId, optionValue, optionName);
                                        }
                                        if (v != null) {
                                            // Each option goes into all three collections of its
                                            // group, the last keyed by its numericId.
                                            settingsObject.candidates.add(v);
                                            settingsObject.ranked.add(v);
                                            settingsObject.byKey.put(v.numericId, v);
                                        }
                                    }
                                }
                            }
                            if (settingsObject != null) {
                                mode.optionGroupsById.put(settingsObject.kind, settingsObject);
                                // Only groups that carry a parameter name can be found by name.
                                if (settingsObject.paramName != null) {
                                    mode.optionGroupsByName.put(settingsObject.paramName, settingsObject);
                                }
                            }
                        }
                    }
                } // else: ignore
                if (mode != null) {
                    modesById.put(mode.id, mode);
                    // putAll copies into the top-level maps, so if modes A and then B both define
                    // setting 5, optionGroupsById.get(5) returns B's group.
                    optionGroupsById.putAll(mode.optionGroupsById);
                    optionGroupsByName.putAll(mode.optionGroupsByName);
                }
            }
        }
        // read filtering information
        JSONArray filters = rootObject.optJSONArray("filters");
        if (filters != null) {
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                // Each filter gets one IdTracker, even one with neither activators nor a
                // blacklist.
                IdTracker id = new IdTracker();
                JSONArray activators = filter.optJSONArray("activated_by");
                if (activators != null) {
                    for (int j = 0; j < activators.length(); j++) {
                        JSONObject activator = activators.getJSONObject(j);
                        List<IdTracker.Span> q = id.ranges;
                        IdTracker.Span s = new IdTracker.Span();
                        // Each activator becomes a Span with end set to the setting id and start
                        // set to the setting value; missing fields become Integer.MAX_VALUE.
                        s.end = activator.optInt("setting_id", Integer.MAX_VALUE);
                        s.start = activator.optInt("setting_value", Integer.MAX_VALUE);
                        q.add(s);
                    }
                }
                JSONObject blacklist = filter.optJSONObject("blacklist");
                if (blacklist != null) {
                    id.totalCount = blacklist.optInt("setting_id", Integer.MAX_VALUE);
                    JSONArray filteredValues = blacklist.optJSONArray("values");
                    if (filteredValues != null) {
                        for (int j = 0; j < filteredValues.length(); j++) {
                            // getInt throws JSONException for a non-numeric entry, which fails the
                            // whole parse.
                            id.seenIds.add(filteredValues.getInt(j));
                        }
                    }
                }
                // Groups filters by blacklisted setting id and creates each list on first use.
                List<IdTracker> filterList = filtersBySettingId.get(id.totalCount);
                if (filterList == null) {
                    filterList = new ArrayList<IdTracker>();
                    filtersBySettingId.put(id.totalCount, filterList);
                }
                filterList.add(id);
            }
        }
    }

    /** One camera mode: its value and the settings it offers, by id and by parameter name. */
    static final class ModeConfig {
        /**
         * The mode's value from the JSON, which is also its key in modesById.
         */
        final int id;
        final HashMap<Integer, StreamSettings> optionGroupsById = new HashMap<Integer, StreamSettings>();
        final HashMap<String, StreamSettings> optionGroupsByName = new HashMap<String, StreamSettings>();

        ModeConfig(int id) {
            this.id = id;
        }
    }
}
