package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds a device (DeviceSettingsAddActivity). The screen is opened for one device category (1 GPS
 * receivers, 2 OBD-II adapters, 3 cameras, 4 other devices; "category" in the arguments) and walks
 * through the steps: pick the model, its connection type, the device found by a Bluetooth search
 * or a file to replay, and the properties (Wi-Fi name and password, IP address, port, protocols).
 * The finished device goes back to the device list as JSON under "settingsItem".
 */
public final class DeviceSettingsPresenter extends Presenter
        implements ScanController.ScanResultListener, BluetoothScanner.ScanCallback {

    public enum Step {
        Models,
        Devices,
        ConnectionTypes,
        Files,
        Properties
    }

    /**
     * How a row's device connects; picks the row's icon.
     */
    public enum ConnectionKind {
        Serial,
        Bluetooth,
        Wifi,
        File
    }

    /**
     * A device found by the search. For Bluetooth LE devices the address is the name, as the LE
     * connections find their device by name.
     */
    public static final class DeviceInfo {
        public final String name;
        public final String address;

        public DeviceInfo(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    public interface PresenterView {
        void refreshViews();

        void enableBluetooth();
    }

    /**
     * Told by the setting rows when the form changed; the screen is drawn again.
     */
    public interface Listener {
        void onDataChanged();
    }

    public final AppContext container;
    public final HomeNavigator navigator;
    public final PresenterView view;
    public final Listener listener;

    public Step step;
    public int titleStep;
    public PendingRequest profile;
    public final List<Integer> modelCodes;
    public final List<Integer> connectionTypeCodes;
    public final List<DeviceInfo> devices;
    public final List<File> files;
    public Throwable lastError;

    // The properties form; ApplyAction copies it into the profile.
    public boolean useWifi;
    public String wifiName;
    public String password;
    public boolean useStaticAddress;
    public String ipAddress;
    public String portText;

    private ScanController classicScanner;
    private BluetoothScanner leScanner;
    private boolean scanning;

    public DeviceSettingsPresenter(AppContext container, HomeNavigator navigator, PresenterView view) {
        this.container = container;
        this.navigator = navigator;
        this.view = view;
        this.listener = new Listener() {
            @Override
            public void onDataChanged() {
                DeviceSettingsPresenter.this.view.refreshViews();
            }
        };
        this.step = Step.Models;
        this.profile = PendingRequest.create(0, true);
        this.modelCodes = new ArrayList<Integer>();
        this.connectionTypeCodes = new ArrayList<Integer>();
        this.devices = new ArrayList<DeviceInfo>();
        this.files = new ArrayList<File>();
    }

    @Override
    public final AppContext getSessionInfo() {
        return container;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return navigator;
    }

    /**
     * Lists the models of the category: those whose connection priority is the category number,
     * but the phone's own (hidden) and the legacy one, which its successor's Bluetooth button picks
     * (DevicesAction).
     */
    @Override
    public final boolean restoreState(KeyValueStore args, KeyValueStore saved) {
        titleStep = args != null ? args.getInt("category", 0) : 0;
        modelCodes.clear();
        for (DeviceModel model : DeviceModel.all()) {
            if (!model.isHidden && !model.isLegacy && model.connectionPriority == titleStep) {
                modelCodes.add(model.id);
            }
        }
        return true;
    }

    /**
     * The screen is drawn for the current step each time it comes to the front.
     */
    @Override
    public final void resume() {
        view.refreshViews();
    }

    @Override
    public final void stop() {
        stopScan();
    }

    @Override
    public final void destroy() {
        stopScan();
        if (leScanner != null) {
            leScanner.close();
            leScanner = null;
        }
    }

    /**
     * The device uses Bluetooth LE: its search looks for the model's service.
     */
    private boolean usesLe() {
        return profile.type == 404 && profile.connectionType == 2 || profile.model.usesBluetooth;
    }

    /**
     * Searches for devices of the chosen model: paired and discovered classic devices whose names
     * fit the model, or LE devices offering the model's service. Asks for Bluetooth to be turned
     * on when it is off.
     */
    public final void startScan() {
        stopScan();
        devices.clear();
        lastError = null;
        BluetoothFactory bluetooth = container.getAudioHelper();
        if (classicScanner == null) {
            classicScanner = bluetooth.createAdvertiser(this);
        }
        if (isBluetoothDisabled()) {
            view.enableBluetooth();
            return;
        }
        try {
            if (usesLe()) {
                if (leScanner == null) {
                    leScanner = bluetooth.createScanner(this);
                }
                leScanner.startScan(bluetooth.parseUuid(profile.model.serviceUuid));
            } else {
                for (DiscoveredDevice found : classicScanner.scanDevices(profile.model.namePatterns)) {
                    onResult(found);
                }
                classicScanner.startScan(profile.model.namePatterns);
            }
            scanning = true;
        } catch (SecurityException e) {
            lastError = e;
        }
    }

    public final void stopScan() {
        if (scanning) {
            scanning = false;
            if (leScanner != null) {
                leScanner.stopScan();
            }
            if (classicScanner != null) {
                classicScanner.stopScan();
            }
        }
    }

    /**
     * True while the search cannot run for lack of the location permission (the screen then shows
     * its permission text instead of the list).
     */
    public final boolean isScanning() {
        return classicScanner != null && !classicScanner.isScanning();
    }

    public final boolean isBluetoothDisabled() {
        return classicScanner == null || classicScanner.getScanState() != ScanController.ScanState.TurnedOn;
    }

    @Override
    public final void onResult(DiscoveredDevice device) {
        addDevice(device.name, device.address);
    }

    @Override
    public final void onDeviceFound(BleConnection device) {
        addDevice(device.getName(), device.getName());
    }

    private void addDevice(String name, String address) {
        if (name == null || address == null) {
            return;
        }
        for (DeviceInfo known : devices) {
            if (known.address.equals(address)) {
                return;
            }
        }
        devices.add(new DeviceInfo(name, address));
        view.refreshViews();
    }

    /**
     * Hands the finished device back to the device list.
     */
    public final void saveProfile(PendingRequest device) {
        device.isEnabled = true;
        KeyValueStore result = container.createEmptyBundleHolder();
        result.putString("settingsItem", container.getFileHelper().createResult().toJson(device, PendingRequest.class));
        navigator.save(result);
    }
}
