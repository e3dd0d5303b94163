/*
 * Builds and runs a settings page as a sorted list of rows: section headers, one row per vehicle
 * profile, one row per stored device profile, and general checkbox and unit choices. On resume it
 * scans for nearby Bluetooth devices whose names fit a device model and adds each one that has no
 * matching profile to the shared config as a pending profile. It then rebuilds the rows and tells
 * the list view. On pause it saves that config and restarts the log sessions. Enabling a device
 * goes through confirmDependents, which may ask the user first.
 */
package app.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Settings list page with vehicle profiles, device profiles and general unit choices.
 */
public final class ShareTask extends ItemListAdapter {
    /**
     * Key table given to BlockCipher2 by decodeString; only clones of it are passed on.
     */
    private static int[] cipherKeys = new int[18];
    public final ParentState model;
    private final FormatSettings2 resources;
    /**
     * Kept with the narrower ItemListener type so the page can also call selectItem, which the
     * base listener lacks.
     */
    public final ItemListener callback;

    /** The list view of the page: told of changes, and which row to bring into view. */
    public interface ItemListener extends ItemListAdapter.ItemListener {
        void selectItem(int position);
    }

    /**
     * Section ids, used both as header label keys in getLabel and as the section argument of the
     * general setting rows.
     */
    private static final int ERASE_MANUAL = 0, EVENT_TYPES = 1, TRANSACTIONS = 2, ACCOUNTS = 3, TRIGGERS = 4, ERASE_AUTO = 5, SIGNALS = 6;

    /** Creates a page for the specified activity context. */
    public ShareTask(AppContext appContext, HomeNavigator screen, ItemListener callback) {
        super(appContext, screen, callback);
        this.model = this.appContext.model;
        this.resources = this.appContext.getPrefs();
        this.callback = callback;
        // Refreshed once here, so the first buildItems call sees current profiles.
        model.refresh();
    }


    //
    // List population
    //

    public final boolean isSameItem(KeyValueStore a, KeyValueStore b) {
        return true;
    }

    @Override public final void resume() {
        super.resume();
        // Without Bluetooth no scan runs, but the rows are still rebuilt and the listener is still
        // told.
        if (appContext.getAudioHelper().hasBluetoothFeature()) {
            ScanController scanner = appContext.getAudioHelper().createAdvertiser(null);
            for (DeviceModel deviceModel : DeviceModel.all()) {
                // Models with no name patterns cannot be matched by a scan and are skipped.
                if (deviceModel.namePatterns != null) {
                    for (DiscoveredDevice found : scanner.scanDevices(deviceModel.namePatterns)) {
                        PendingRequest profile = new PendingRequest();
                        profile.setType(deviceModel.id);
                        profile.name = found.name;
                        profile.deviceAddress = found.address;
                        // The new profile starts pending, so it stays unconfirmed until
                        // confirmDependents clears the flag.
                        profile.hasPending = true;
                        // Only devices without a matching profile are added
                        if (model.find(profile) == null) {
                            model.config.items.add(profile);
                        }
                    }
                }
            }
        }
        buildItems();
        callback.onItemsChanged();
        appContext.getNetworkClient().sendScreen(
                decodeString(8, new int[] { -571515347, -659134347, 2065794632, 754244231 }).intern());
    }

    /**
     * Profiles added or changed while this page was open are kept only through this save; the
     * camera sessions are made again from them.
     */
    @Override public final void pause() {
        super.pause();
        model.config.save(model.context.findPrimaryStorageDir().getJsonDir(), model.context.getFileHelper().createResult());
        // Every running session is closed before start, so sessions from before the save do not
        // run alongside the new ones.
        appContext.getLogSessionManager().closeAll();
        appContext.getLogSessionManager().start();
    }


    private void addHeader(int id) {
        items.add(new TitledEntry(getLabel(id), id));
        items.add(new CategoryItem(this, id));
    }

    /**
     * Rows are added per section and then sorted by the items' own ordering. The add order alone
     * does not fix what is shown.
     */
    public void buildItems() {
        items.clear();
        items.add(new TitledEntry(getLabel(ERASE_MANUAL), ERASE_MANUAL));
        // Vehicle rows are numbered from 1. With two vehicle profiles they get 1 and 2, the
        // ClientOperation row gets 3, and nextIndex starts at 4.
        int index = 1;
        for (ChannelRegistry registry : appContext.profileStore.profiles) {
            items.add(new VehicleProfileItem(this, registry, index++));
        }
        int nextIndex = index + 1;
        items.add(new ClientOperation(this, index));
        addHeader(EVENT_TYPES);
        addHeader(TRANSACTIONS);
        // The ACCOUNTS header appears only when screen.isEmpty() is true, the opposite of the case
        // where hidden profiles are skipped below.
        if (screen.isEmpty()) {
            addHeader(ACCOUNTS);
        }
        addHeader(TRIGGERS);

        for (PendingRequest profile : model.config.items) {
            // Hidden profiles are listed only in expert mode
            if (!screen.isEmpty() && profile.model.isHidden) {
                continue;
            }
            items.add(new ItemPreference(this, profile, nextIndex++));
        }
        items.add(new TitledEntry(getLabel(ERASE_AUTO), ERASE_AUTO));
        items.add(new CheckboxSetting(new SessionStore(appContext.settings, "generalShowDisclaimer"), resources.getString(10, 2512, ""), resources.getString(10, 2513, ""), ERASE_AUTO, nextIndex++));
        items.add(new CheckboxSetting(new SessionStore(appContext.settings, "generalShowExample"), resources.getString(10, 2514, ""), resources.getString(10, 2515, ""), ERASE_AUTO, nextIndex++));
        items.add(new ChoiceItem(new SessionStore(appContext.settings, "generalUnits"), resources.getString(10, 2508, ""), null, Arrays.asList(Units.UnitSystem.metric.toString(), Units.UnitSystem.english.toString()), Arrays.asList(resources.getString(10, 2509, ""), resources.getString(10, 2510, "")), ERASE_AUTO, nextIndex++));
        items.add(new ChoiceItem(new SessionStore(appContext.settings, "generalUnitsTemperature"), resources.getString(10, 2505, ""), null, Arrays.asList(Units.Temperature.Celsius.toString(), Units.Temperature.Fahrenheit.toString()), Arrays.asList(resources.getString(10, 2506, ""), resources.getString(10, 2507, "")), ERASE_AUTO, nextIndex++));
        items.add(new ChoiceItem(new SessionStore(appContext.settings, "generalUnitsPressure"), resources.getString(10, 2501, ""), null, Arrays.asList(Units.Pressure.Bar.toString(), Units.Pressure.Psi.toString(), Units.Pressure.KiloPascal.toString()), Arrays.asList(resources.getString(10, 2502, ""), resources.getString(10, 2503, ""), resources.getString(10, 2504, "")), ERASE_AUTO, nextIndex++));
        items.add(new TitledEntry(getLabel(SIGNALS), SIGNALS));
        items.add(new ChannelSwitchItem(this, nextIndex++));
        // Last row, so it takes nextIndex without incrementing it.
        items.add(new ChildCallbackAdapter(this, nextIndex));
        Collections.sort(items);
    }

    /**
     * Enables a device right away when nothing depends on it. Otherwise it asks first and changes
     * nothing unless the user confirms.
     */
    public final void confirmDependents(final PendingRequest device) {
        Collection<PendingRequest> deps = model.getDependents(device);
        if (!(deps.isEmpty())) {
            StringBuilder depName = new StringBuilder();
            for (PendingRequest dev : deps) {
                // A separator goes before every name but the first, giving "A, B, C".
                if (!(depName.length() == 0)) {
                    depName.append(", ");
                }
                depName.append(appContext.getLocaleFormatter().getErrorMessage(dev));
            }
            screen.askConfirmWithCancel(resources.getString(10, 2602, ""),
                    String.format(resources.getString(10, 2603, ""), depName.toString()),
                    new HomeNavigator.Callback() {
                        @Override
                        public final void run2() {
                            // Dependents are fetched again at confirm time, so changes made while
                            // the dialog was open are included.
                            for (PendingRequest other : model.getDependents(device)) {
                                other.isEnabled = false;
                                other.hasPending = false;
                            }
                            device.isEnabled = true;
                            device.hasPending = false;
                            callback.onItemsChanged();
                        }
                    }, null);
            return;
        }
        // This direct path does not call onItemsChanged. Only the confirm path does.
        device.isEnabled = true;
        device.hasPending = false;
    }

    public static KeyValueStore extractState(AppContext appContext) {
        // Returns a new holder from the context. No state of this page is put into it.
        return appContext.createEmptyBundleHolder();
    }


    private String getLabel(int id) {
        switch (id) {
            case ERASE_MANUAL: return resources.getString(10, 2522, "");
            case EVENT_TYPES: return resources.getString(10, 2606, "");
            case TRANSACTIONS: return resources.getString(10, 2607, "");
            case ACCOUNTS: return resources.getString(10, 2608, "");
            case TRIGGERS: return resources.getString(10, 2609, "");
            case ERASE_AUTO: return resources.getString(10, 2511, "");
            case SIGNALS: return resources.getString(10, 2, "");
            // An unknown id gives an empty label, not an error.
            default: return "";
        }
    }

    /**
     * Each pair of ints gives four chars, the high and low 16 bits of each int in turn. frags must
     * have an even length, and len must be at most twice that length. With 4 ints the buffer holds
     * 8 chars, and len 8 keeps all of them.
     */
    private static String decodeString(int len, int[] frags)
    {
        char[] ecs = new char[4];
        char[] buf = new char[frags.length << 1];
        // Clones the table so the static array is never changed by what process does with its
        // copy.
        int[] ids = cipherKeys.clone();
        for (int j = 0; j < frags.length; j += 2)
        {
            ecs[0] = (char) (frags[j] >> 16);
            ecs[1] = (char) frags[j];
            ecs[2] = (char) (frags[j + 1] >> 16);
            ecs[3] = (char) frags[j + 1];
            BlockCipher2.process(ecs, ids, false);
            buf[j << 1] = ecs[0];
            buf[((j << 1) + 1)] = ecs[1];
            buf[((j << 1) + 2)] = ecs[2];
            buf[((j << 1) + 3)] = ecs[3];
        }
        // Chars past len are dropped.
        return new String(buf, 0, len);
    }
}
