package com.valrinia.app.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valrinia.app.ui.MainActivity;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.Locale;

import app.core.AppComponents;
import o.BluetoothPreference;
import o.ChannelNameResolver;
import o.DeviceConfigs;
import o.DeviceConfigs.DeviceConfig;
import o.DeviceConfigs.DeviceType;
import o.DevicePreferenceListener;
import o.EnumParser;
import o.FilePreference;
import o.IconProvider;
import app.core.LaunchOptions;
import app.core.Navigator;
import o.ObdChannelPreferences;
import o.PreferenceValues;
import o.PreferenceValues.CameraCompatibilityMode;
import o.PreferenceValues.DistanceUnit;
import o.PreferenceValues.MapMode;
import o.PreferenceValues.PressureUnit;
import o.PreferenceValues.TemperatureUnit;
import o.TimeUnit;

/**
 * Activity allowing users to select various settings.
 */
public class SettingsActivity extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener

{
	/** Encoded bytes decoded in {@link #onResume()}. */
	private static final byte[] ENCODED_BYTES = { 12, -59, 24, -38, -15, -12, 3, 14, -2, 10, -9 };

	private static int encodingSeed = 54;

	/**
	 * Helper method returning the handler for this activity.
	 * 
	 * @param settingsActivity
	 *            Settings activity.
	 * @return The {@link Handler} associated with this activity.
	 */
	public static Handler getHandler(SettingsActivity settingsActivity)
	{
		// mHandler is assigned in onCreate, so this returns null for an activity that has not been
		// created yet.
		return settingsActivity.mHandler;
	}

	/**
	 * This order sets the order of the device type list. Its toString() names are the values
	 * stored under devices_N_type.
	 */
	private static final DeviceType[] deviceTypes = { DeviceType.None, DeviceType.InternalGps,
			DeviceType.BluetoothGps, DeviceType.BluetoothObd, DeviceType.BluetoothVboxSport,
			DeviceType.BluetoothRaceDac, DeviceType.BluetoothRaceDacWithGps, DeviceType.FileNmea };

	/** Enable device settings? */
	private boolean deviceSettingsEnabled;

	/** The default launch options. */
	private LaunchOptions launchOptions;

	/** Root preference screen. */
	private PreferenceScreen preferenceScreen;

	/** UI handler. */
	private Handler mHandler;

	/**
	 * Class encapsulating the logic necessary to show an error dialog.
	 */
	public final class ErrorDialogRunnable implements Runnable
	{
		private final int errorType;
		private final DeviceType deviceType;

		/**
		 * Creates a new {@link ErrorDialogRunnable}.
		 * 
		 * @param deviceType
		 *            Device type.
		 * @param errorType
		 *            Device error type.
		 */
		public ErrorDialogRunnable(DeviceType deviceType, int errorType)
		{
			this.errorType = errorType;
			this.deviceType = deviceType;
		}

		@Override
		public final void run()
		{
			String message = null;
			if (errorType == DeviceConfigs.DeviceError.GpsOnlyOneAllowed)
				message = getString(R.string.settings_devices_error_gps_only_one_allowed);
			else if (errorType == DeviceConfigs.DeviceError.TypeOnlyOneAllowed)
				message = getString(R.string.settings_devices_error_type_only_one_allowed,
						AppComponents.getInstance().channelNameResolver.getDeviceName(deviceType));
			else if (errorType == DeviceConfigs.DeviceError.FileDeviceExclusive)
				message = getString(R.string.settings_devices_error_no_other_devices_allowed_with_file_device);

			// An errorType other than the three known errors leaves message null, and no dialog is
			// shown.
			if (message != null)
			{
				Context ctx = SettingsActivity.this;
				final String title = getString(R.string.settings_devices_error_title);
				AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
						.setIcon(IconProvider.getIcon(SettingsActivity.this))
						.setPositiveButton(android.R.string.ok, null).create();
				dialog.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Add a back arrow to the action bar to return
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Use the background color associated with this activity
		getListView().setBackgroundColor(getResources().getColor(R.color.background));

		// Create our handler
		mHandler = new Handler();
		// getExtras() must be non-null, which start() ensures. If a key is missing, it falls back
		// to false or 0, so device preferences are shown disabled.
		deviceSettingsEnabled = getIntent().getExtras().getBoolean("isDeviceSettingsEnabled");
		launchOptions = new LaunchOptions(getIntent().getExtras().getLong("soMode"));

		// Configure the preference manager
		PreferenceManager preferenceManager = getPreferenceManager();
		// The file name and mode must be set before addPreferencesFromResource, so the inflated
		// preferences read and write the private "settings" file rather than the default one.
		preferenceManager.setSharedPreferencesName("settings");
		preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		// Show our settings
		addPreferencesFromResource(R.layout.activity_settings);

		// Get various main groups
		preferenceScreen = getPreferenceScreen();
		// Keeps summaries and device screens in sync while values change on this screen.
		preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Initialize general settings
		DistanceUnit[] distanceUnits = { DistanceUnit.metric, DistanceUnit.english };
		ListPreference generalUnitsListPreference = (ListPreference) preferenceScreen
				.findPreference("generalUnits");
		ArrayList<CharSequence> distanceUnitValues = new ArrayList<CharSequence>();
		distanceUnitValues.add(distanceUnits[0].toString());
		distanceUnitValues.add(distanceUnits[1].toString());

		ArrayList<CharSequence> distanceUnitLabels = new ArrayList<CharSequence>();
		distanceUnitLabels.add(distanceUnitLabel(distanceUnits[0]));
		distanceUnitLabels.add(distanceUnitLabel(distanceUnits[1]));

		// Entry values are the enum toString() names. They are stored as-is and parsed back by
		// EnumParser in updateGeneralUnitsSummary, so renaming a constant makes stored values fall
		// back to the default.
		generalUnitsListPreference.setEntryValues(distanceUnitValues.toArray(new CharSequence[2]));
		generalUnitsListPreference.setEntries(distanceUnitLabels.toArray(new CharSequence[2]));
		generalUnitsListPreference.setDefaultValue(PreferenceValues.defaultDistanceUnit.toString());

		TemperatureUnit[] temperatureUnits = { TemperatureUnit.Celsius, TemperatureUnit.Fahrenheit };
		ListPreference temperatureUnitsListPreference = (ListPreference) preferenceScreen
				.findPreference("generalUnitsTemperature");
		ArrayList<CharSequence> temperatureUnitValues = new ArrayList<CharSequence>();
		temperatureUnitValues.add(temperatureUnits[0].toString());
		temperatureUnitValues.add(temperatureUnits[1].toString());

		ArrayList<CharSequence> temperatureUnitLabels = new ArrayList<CharSequence>();
		temperatureUnitLabels.add(temperatureUnitLabel(temperatureUnits[0]));
		temperatureUnitLabels.add(temperatureUnitLabel(temperatureUnits[1]));

		temperatureUnitsListPreference.setEntryValues(temperatureUnitValues.toArray(new CharSequence[2]));
		temperatureUnitsListPreference.setEntries(temperatureUnitLabels.toArray(new CharSequence[2]));
		temperatureUnitsListPreference.setDefaultValue(PreferenceValues.defaultTemperatureUnit.toString());

		PressureUnit[] pressureUnits = { PressureUnit.Bar, PressureUnit.Psi, PressureUnit.KiloPascal };
		ListPreference pressureUnitsListPreference = (ListPreference) preferenceScreen
				.findPreference("generalUnitsPressure");
		ArrayList<CharSequence> pressureUnitValues = new ArrayList<CharSequence>();
		pressureUnitValues.add(pressureUnits[0].toString());
		pressureUnitValues.add(pressureUnits[1].toString());
		pressureUnitValues.add(pressureUnits[2].toString());

		ArrayList<CharSequence> pressureUnitLabels = new ArrayList<CharSequence>();
		pressureUnitLabels.add(pressureUnitLabel(pressureUnits[0]));
		pressureUnitLabels.add(pressureUnitLabel(pressureUnits[1]));
		pressureUnitLabels.add(pressureUnitLabel(pressureUnits[2]));

		pressureUnitsListPreference.setEntryValues(pressureUnitValues.toArray(new CharSequence[3]));
		pressureUnitsListPreference.setEntries(pressureUnitLabels.toArray(new CharSequence[3]));
		pressureUnitsListPreference.setDefaultValue(PreferenceValues.defaultPressureUnit.toString());

		// Add each device to it
		PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceScreen
				.findPreference("devices");
		// Devices are numbered 1 to 5, never 0, because onSharedPreferenceChanged only treats an
		// index above 0 as a device key.
		for (int i = 1; i <= 5; ++i)
			preferenceCategory.addPreference(createDevicePreference(preferenceManager, i));

		// ---------------------------- EXPERT SETTINGS BEGIN
		// ----------------------------
		MapMode[] mapModes = { MapMode.Automatic, MapMode.GoogleV1, MapMode.GoogleV2, MapMode.Simple };
		ListPreference mapModeListPreference = (ListPreference) preferenceScreen
				.findPreference("otherExpertMapMode");
		populateMapModes(mapModeListPreference, mapModes, MapMode.Automatic);

		int[] obdInitDelays = { 1000, 2000, 3000, 5000, 10000 };
		ListPreference obdInitDelayPreference = (ListPreference) preferenceScreen
				.findPreference("otherExpertObdInitializeDelay");
		// Delays are in milliseconds and listed as seconds, so the default 2000 shows as 2.00.
		populateIntEntries(obdInitDelayPreference, obdInitDelays, 2000);

		int[] obdRequestDelays = { 0, 10, 20, 30, 50, 75, 100 };
		ListPreference obdRequestDelayPreference = (ListPreference) preferenceScreen
				.findPreference("otherExpertObdRequestDelay");
		populateIntEntries(obdRequestDelayPreference, obdRequestDelays, 0);

		int[] obdProtocols = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		ListPreference obdProtocolPreference = (ListPreference) preferenceScreen
				.findPreference("otherExpertObdDefaultProtocol");
		populateObdProtocols(obdProtocolPreference, obdProtocols);

		// Setup all relevant camera compatibility mode list preferences
		setupCameraCompatibilityPreference("otherExpertCameraCompatibilityMode1");
		setupCameraCompatibilityPreference("otherExpertCameraCompatibilityMode2");
		setupCameraCompatibilityPreference("otherExpertCameraCompatibilityMode3");

		// ---------------------------- EXPERT SETTINGS END
		// ----------------------------

		// Update summaries with the current settings
		updateGeneralUnitsSummary();
		updateOtherExpertSummaries();
	}

	@Override
	protected void onDestroy()
	{
		preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Navigator navigator = AppComponents.getInstance().navigator;

		// Decode the encoded bytes and pass the result to the navigator
		int index = 0;
		// encodedIndex is incremented before each read, so reads start at ENCODED_BYTES[4]. Seven
		// reads cover indices 4 through 10, so the array needs at least 11 entries, and entries 0
		// to 3 never affect the result.
		int encodedIndex = 3;
		int value = 83;
		byte[] encoded = ENCODED_BYTES;
		byte[] decoded = new byte[8];
		if (encoded == null)
			value = 7;
		while (true)
		{
			decoded[index] = (byte) value;
			encodedIndex++;
			if (index == 7)
			{
				// The hibyte-0 String constructor turns each byte into one char with a zero high
				// byte, so negative bytes become chars 0x80 to 0xFF. The loop exits only here,
				// after slot 7 is written.
				navigator.notifyResumed(new String(decoded, 0).intern());
				return;
			}
			index++;
			value = value - encoded[encodedIndex] + 3;
		}
	}

	/**
	 * Called when the user selects a settings menu option.
	 * 
	 * @param item
	 *            The menu item selected by the user.
	 * @return <code>true</code> if the user selection is valid.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The back arrow was pressed
			case android.R.id.home:
				// NavUtils needs a parent activity declared for this activity, or this call
				// throws.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts a new {@link SettingsActivity}.
	 * 
	 * @param mainActivity
	 *            Main activity.
	 * @param defaultOptions
	 *            Default launch options.
	 */
	public static void start(MainActivity mainActivity, LaunchOptions defaultOptions)
	{
		Intent settingsIntent = new Intent(mainActivity, SettingsActivity.class);
		// These extra keys must match the ones read in onCreate.
		settingsIntent.putExtra("isDeviceSettingsEnabled", true);
		settingsIntent.putExtra("soMode", defaultOptions.soMode);
		mainActivity.startActivity(settingsIntent);
	}

	/**
	 * Provides a string label for each distance unit.
	 * 
	 * @param unit
	 *            Distance unit.
	 * @return String label.
	 */
	private String distanceUnitLabel(DistanceUnit unit)
	{
		// Switching on a null enum throws NullPointerException, so the unit passed in must be
		// non-null. The empty string is only reached by constants not listed here.
		switch (unit)
		{
			case metric:
				return getString(R.string.settings_general_units_distance_metric);
			case english:
				return getString(R.string.settings_general_units_distance_english);
		}

		return "";
	}

	/**
	 * Provides a string label for each temperature unit.
	 * 
	 * @param unit
	 *            Temperature unit.
	 * @return String label.
	 */
	private String temperatureUnitLabel(TemperatureUnit unit)
	{
		switch (unit)
		{
			case Celsius:
				return getString(R.string.settings_general_units_temperature_celsius);
			case Fahrenheit:
				return getString(R.string.settings_general_units_temperature_fahrenheit);
		}

		return "";
	}

	/**
	 * Provides a string label for each pressure unit.
	 * 
	 * @param unit
	 *            Pressure unit.
	 * @return String label.
	 */
	private String pressureUnitLabel(PressureUnit unit)
	{
		switch (unit)
		{
			case Bar:
				return getString(R.string.settings_general_units_pressure_bar);
			case Psi:
				return getString(R.string.settings_general_units_pressure_psi);
			case KiloPascal:
				return getString(R.string.settings_general_units_pressure_kilopascal);
		}

		return "";
	}

	/**
	 * Provides a string label for each map mode.
	 * 
	 * @param mode
	 *            Map mode.
	 * @return String label.
	 */
	private String mapModeLabel(MapMode mode)
	{
		switch (mode)
		{
			case Simple:
				return getString(R.string.settings_other_expert_map_mode_simple);
			case Automatic:
				return getString(R.string.settings_other_expert_map_mode_automatic);
			case GoogleV1:
				return getString(R.string.settings_other_expert_map_mode_google_v1);
			case GoogleV2:
				return getString(R.string.settings_other_expert_map_mode_google_v2);
		}

		// Constants not listed above are labelled as Automatic.
		return getString(R.string.settings_other_expert_map_mode_automatic);
	}

	/**
	 * Provides a string label for each camera compatibility mode.
	 * 
	 * @param mode
	 *            Camera compatibility mode.
	 * @return String label.
	 */
	private String cameraCompatibilityLabel(CameraCompatibilityMode mode)
	{
		switch (mode)
		{
			case Automatic:
				return getString(R.string.settings_other_expert_camera_compatibility_mode_automatic);
			case Disabled:
				return getString(R.string.settings_other_expert_camera_compatibility_mode_disabled);
			case Enabled:
				return getString(R.string.settings_other_expert_camera_compatibility_mode_enabled);
		}

		return getString(R.string.settings_other_expert_camera_compatibility_mode_automatic);
	}

	/**
	 * Populates values for the selected camera compatibility preference.
	 * 
	 * @param key
	 *            Preference key.
	 */
	private void setupCameraCompatibilityPreference(String key)
	{
		ListPreference listPreference = (ListPreference) preferenceScreen.findPreference(key);
		CameraCompatibilityMode[] modes = { CameraCompatibilityMode.Automatic, CameraCompatibilityMode.Disabled,
				CameraCompatibilityMode.Enabled };

		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();

		for (CameraCompatibilityMode mode : modes)
		{
			values.add(mode.toString());
			labels.add(cameraCompatibilityLabel(mode));
		}

		listPreference.setEntryValues(values.toArray(new CharSequence[modes.length]));
		listPreference.setEntries(labels.toArray(new CharSequence[modes.length]));
		listPreference.setDefaultValue(CameraCompatibilityMode.Automatic.toString());
	}

	/**
	 * Populates values for the selected map mode preference.
	 * 
	 * @param listPreference
	 *            Associated list preference.
	 * @param mapModes
	 *            Array of map modes to enumerate values and labels.
	 * @param defaultMode
	 *            Default mode for this preference.
	 */
	private void populateMapModes(ListPreference listPreference, MapMode[] mapModes, MapMode defaultMode)
	{
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();

		for (MapMode mode : mapModes)
		{
			values.add(mode.toString());
			labels.add(mapModeLabel(mode));
		}

		listPreference.setEntryValues(values.toArray(new CharSequence[mapModes.length]));
		listPreference.setEntries(labels.toArray(new CharSequence[mapModes.length]));
		listPreference.setDefaultValue(defaultMode.toString());
	}

	/**
	 * Populates an integer selection preference such as OBD initialize or
	 * request delay.
	 * 
	 * @param listPreference
	 *            The preference to populate.
	 * @param delays
	 *            Array of available options.
	 * @param defaultValue
	 *            The default value.
	 */
	private static void populateIntEntries(ListPreference listPreference, int[] delays, int defaultValue)
	{
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		for (int delay : delays)
		{
			values.add(Integer.toString(delay));
			labels.add(formatDelay(delay));
		}

		listPreference.setEntryValues(values.toArray(new CharSequence[delays.length]));
		listPreference.setEntries(labels.toArray(new CharSequence[delays.length]));
		listPreference.setDefaultValue(Integer.toString(defaultValue));
	}

	/**
	 * Provides a string label for each OBD protocol.
	 * 
	 * @param protocol
	 *            OBD2 protocol.
	 * @return String label.
	 */
	private String obdProtocolLabel(int protocol)
	{
		switch (protocol)
		{
			case 0:
				return getString(R.string.settings_other_expert_obd_protocol_0);
			case 1:
				return getString(R.string.settings_other_expert_obd_protocol_1);
			case 2:
				return getString(R.string.settings_other_expert_obd_protocol_2);
			case 3:
				return getString(R.string.settings_other_expert_obd_protocol_3);
			case 4:
				return getString(R.string.settings_other_expert_obd_protocol_4);
			case 5:
				return getString(R.string.settings_other_expert_obd_protocol_5);
			case 6:
				return getString(R.string.settings_other_expert_obd_protocol_6);
			case 7:
				return getString(R.string.settings_other_expert_obd_protocol_7);
			case 8:
				return getString(R.string.settings_other_expert_obd_protocol_8);
			case 9:
				return getString(R.string.settings_other_expert_obd_protocol_9);
			default:
				// Protocols outside 0 to 9 are shown as their bare number.
				return Integer.toString(protocol);
		}
	}

	/**
	 * Formats a delay in the form XX.XX seconds.
	 * 
	 * @param delay
	 *            Delay.
	 * @return String containing the delay value and the unit.
	 */
	private static String formatDelay(int delay)
	{
		ChannelNameResolver resolver = AppComponents.getInstance().channelNameResolver;
		int labelId = resolver.unitLabelIds.get(TimeUnit.Seconds.ordinal());
		// A label id of 0 means no seconds label, and the result then ends with a trailing space.
		String unitLabel = labelId != 0 ? resolver.mResources.getString(labelId) : "";
		// Converts milliseconds to seconds, so 2000 becomes "2.00" and 75 becomes "0.08", followed
		// by the unit label. The default locale chooses the decimal separator.
		return String.format("%.2f %s", delay / 1000.f, unitLabel);
	}

	/**
	 * Populates the obd protocol list preference.
	 * 
	 * @param obdProtocolPreference
	 *            Preference to use.
	 * @param protocols
	 *            List of protocols to show.
	 */
	private void populateObdProtocols(ListPreference obdProtocolPreference, int[] protocols)
	{
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		for (int protocol : protocols)
		{
			values.add(Integer.toString(protocol));
			labels.add(obdProtocolLabel(protocol));
		}

		obdProtocolPreference.setEntryValues(values.toArray(new CharSequence[protocols.length]));
		obdProtocolPreference.setEntries(labels.toArray(new CharSequence[protocols.length]));
		obdProtocolPreference.setDefaultValue(Integer.toString(0));
	}

	/**
	 * Creates the preferences associated with a device of this application.
	 * 
	 * @param preferenceManager
	 *            Manager used to create each device preference.
	 * @param deviceIndex
	 *            Index of the device to create.
	 * @return Created device {@link PreferenceScreen}.
	 */
	private PreferenceScreen createDevicePreference(PreferenceManager preferenceManager, int deviceIndex)
	{
		// Listener shared by the device preferences
		final DevicePreferenceListener preferenceListener = new DevicePreferenceListener(this, preferenceManager,
				deviceIndex);

		// The device title
		PreferenceScreen deviceScreen = preferenceManager.createPreferenceScreen(this);
		// Locale.US keeps ASCII digits in the key whatever the device locale is.
		// onSharedPreferenceChanged looks up the screen by this exact key.
		deviceScreen.setKey(String.format(Locale.US, "devices_%d", deviceIndex));
		deviceScreen.setTitle(getString(R.string.settings_devices_device_title, deviceIndex));

		// The "enabled" toggle
		CheckBoxPreference isEnabledPreference = new CheckBoxPreference(this);
		isEnabledPreference.setTitle(R.string.settings_devices_device_enabled);
		isEnabledPreference.setSummary(R.string.settings_devices_device_enabled_summary);
		isEnabledPreference.setDefaultValue(false);
		isEnabledPreference
				.setKey(String.format(Locale.US, "devices_%d_isEnabled", deviceIndex));
		isEnabledPreference.setEnabled(deviceSettingsEnabled);
		// The same listener instance handles both the enabled toggle and the type list of this
		// device.
		isEnabledPreference.setOnPreferenceChangeListener(preferenceListener);
		deviceScreen.addPreference(isEnabledPreference);

		// The device type list
		ListPreference deviceTypePreference = new ListPreference(this);
		ArrayList<CharSequence> deviceTypeValues = new ArrayList<CharSequence>();
		ArrayList<CharSequence> deviceTypeLabels = new ArrayList<CharSequence>();
		for (DeviceType type : deviceTypes)
		{
			deviceTypeValues.add(type.toString());
			deviceTypeLabels
					.add(AppComponents.getInstance().channelNameResolver.getDeviceName(type));
		}
		deviceTypePreference.setDefaultValue(DeviceType.None.toString());
		deviceTypePreference
				.setKey(String.format(Locale.US, "devices_%d_type", deviceIndex));
		deviceTypePreference.setEntries(deviceTypeLabels.toArray(new CharSequence[deviceTypeLabels.size()]));
		deviceTypePreference.setTitle(R.string.settings_devices_device_type);
		deviceTypePreference.setDialogTitle(R.string.settings_devices_device_type_prompt);
		deviceTypePreference
				.setEntryValues(deviceTypeValues.toArray(new CharSequence[deviceTypeValues.size()]));
		deviceTypePreference.setOnPreferenceChangeListener(preferenceListener);
		deviceScreen.addPreference(deviceTypePreference);

		// Update the device's summary
		updateDeviceScreen(deviceScreen, deviceIndex);
		return deviceScreen;
	}

	/**
	 * Listens for preference change and redraws the screen as necessary.
	 * 
	 * @param preferences
	 *            Contains the preferences for our application.
	 * @param key
	 *            Identifies the preference that changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		// A null key has nothing to match, so no summary is refreshed.
		if (key == null)
			return;

		// Did we change the units?
		if (key.equals("generalUnits")
				|| key.equals("generalUnitsTemperature")
				|| key.equals("generalUnitsPressure"))
		{
			updateGeneralUnitsSummary();
			// Changing the summary of a nested screen is not redrawn in the root list until the
			// root adapter is notified.
			ListAdapter adapter = preferenceScreen.getRootAdapter();
			if (adapter instanceof BaseAdapter)
			{
				BaseAdapter baseAdapter = (BaseAdapter) adapter;
				baseAdapter.notifyDataSetChanged();
			}
		}

		// Did we change any of the expert settings?
		if (key.startsWith("otherExpert"))
			updateOtherExpertSummaries();

		// Update devices that were changed
		int deviceIndex = DeviceConfig.parseDeviceIndex(key);
		// One key can pass through several of these checks, so they are not exclusive. Only a
		// parsed index above 0 refreshes a device screen.
		if (deviceIndex > 0)
		{
			// Get the device screen
			PreferenceScreen deviceScreen = (PreferenceScreen) preferenceScreen
					.findPreference(String.format(Locale.US, "devices_%d", deviceIndex));
			// If no screen exists for this index, for example one outside 1 to 5, nothing is
			// refreshed.
			if (deviceScreen == null)
				return;

			// Update the summary and redraw
			updateDeviceScreen(deviceScreen, deviceIndex);
			ListAdapter adapter = preferenceScreen.getRootAdapter();
			if (adapter instanceof BaseAdapter)
			{
				BaseAdapter baseAdapter = (BaseAdapter) adapter;
				baseAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the summary associated with the general settings category to
	 * reflect the current options.
	 */
	private void updateGeneralUnitsSummary()
	{
		// Create the summary
		PreferenceScreen generalUnitsScreen = (PreferenceScreen) preferenceScreen
				.findPreference("generalUnitsScreen");
		if (generalUnitsScreen == null)
			return;

		StringBuilder summary = new StringBuilder();

		// Add the distance units
		DistanceUnit defaultDistanceUnit = PreferenceValues.defaultDistanceUnit;
		Preference unitsPreference = generalUnitsScreen.findPreference("generalUnits");
		if (unitsPreference != null)
		{
			// A missing or unparseable stored value falls back to
			// PreferenceValues.defaultDistanceUnit, so the label is never empty for known units.
			DistanceUnit unitsValue = (DistanceUnit) EnumParser.parse(DistanceUnit.class,
					preferenceScreen.getSharedPreferences().getString("generalUnits", null),
					defaultDistanceUnit);
			summary.append(distanceUnitLabel(unitsValue));
			unitsPreference.setSummary(distanceUnitLabel(unitsValue));
		}

		// Add the temperature units
		TemperatureUnit defaultTemperatureUnit = PreferenceValues.defaultTemperatureUnit;
		Preference unitsTemperaturePreference = generalUnitsScreen
				.findPreference("generalUnitsTemperature");
		if (unitsTemperaturePreference != null)
		{
			TemperatureUnit unitsValue = (TemperatureUnit) EnumParser.parse(TemperatureUnit.class, preferenceScreen
					.getSharedPreferences().getString("generalUnitsTemperature", null),
					defaultTemperatureUnit);
			// The screen summary joins the three labels in this order, separated by ", ", for
			// example "<distance>, <temperature>, <pressure>".
			summary.append(", " + temperatureUnitLabel(unitsValue));
			unitsTemperaturePreference.setSummary(temperatureUnitLabel(unitsValue));
		}

		// Add the pressure units
		PressureUnit defaultPressureUnit = PreferenceValues.defaultPressureUnit;
		Preference unitsPressurePreference = generalUnitsScreen
				.findPreference("generalUnitsPressure");
		if (unitsPressurePreference != null)
		{
			PressureUnit unitsValue = (PressureUnit) EnumParser.parse(PressureUnit.class, preferenceScreen
					.getSharedPreferences().getString("generalUnitsPressure", null),
					defaultPressureUnit);
			summary.append(", " + pressureUnitLabel(unitsValue));
			unitsPressurePreference.setSummary(pressureUnitLabel(unitsValue));
		}

		generalUnitsScreen.setSummary(summary);
	}

	/**
	 * Updates the summary associated with the expert settings to reflect the
	 * current options.
	 */
	private void updateOtherExpertSummaries()
	{
		// Find the expert screen
		PreferenceScreen expertScreen = (PreferenceScreen) preferenceScreen
				.findPreference("otherExpertScreen");
		if (expertScreen == null)
			return;

		// Find the shared preferences
		SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
		// Without shared preferences there are no values to show, so every expert summary is left
		// unchanged.
		if (sharedPreferences == null)
			return;

		// Set the map mode preference to its current value
		Preference expertMapModePreference = expertScreen.findPreference("otherExpertMapMode");
		if (expertMapModePreference != null)
		{
			// Set the current map mode
			MapMode currentMode = (MapMode) EnumParser.parse(MapMode.class,
					sharedPreferences.getString("otherExpertMapMode", null), MapMode.Automatic);
			expertMapModePreference.setSummary(mapModeLabel(currentMode));
		}

		// Obd delays
		Preference expertObdInitDelayPreference = expertScreen
				.findPreference("otherExpertObdInitializeDelay");
		if (expertObdInitDelayPreference != null)
			expertObdInitDelayPreference.setSummary(getString(R.string.settings_other_expert_obd_initialize_delay_summary,
					formatDelay(Integer.valueOf(sharedPreferences.getString("otherExpertObdInitializeDelay", Integer.toString(2000))))));

		Preference expertObdRequestDelayPreference = expertScreen
				.findPreference("otherExpertObdRequestDelay");
		if (expertObdRequestDelayPreference != null)
			expertObdRequestDelayPreference.setSummary(getString(R.string.settings_other_expert_obd_request_delay_summary,
					formatDelay(Integer.valueOf(sharedPreferences.getString("otherExpertObdRequestDelay", Integer.toString(0))))));

		Preference expertObdProtocolPreference = expertScreen
				.findPreference("otherExpertObdDefaultProtocol");
		if (expertObdProtocolPreference != null)
			expertObdProtocolPreference.setSummary(getString(R.string.settings_other_expert_obd_protocol_summary,
					obdProtocolLabel(Integer.valueOf(sharedPreferences.getString("otherExpertObdDefaultProtocol", Integer.toString(0))))));

		// Camera compatibility modes
		updateCameraCompatibilitySummary(sharedPreferences, "otherExpertCameraCompatibilityMode1");
		updateCameraCompatibilitySummary(sharedPreferences, "otherExpertCameraCompatibilityMode2");
		updateCameraCompatibilitySummary(sharedPreferences, "otherExpertCameraCompatibilityMode3");
	}

	private void updateCameraCompatibilitySummary(SharedPreferences sharedPreferences, String key)
	{
		ListPreference expertListPreference = (ListPreference) preferenceScreen.findPreference(key);
		// A key missing from the screen is skipped rather than failing.
		if (expertListPreference == null)
			return;

		// Set the current camera mode
		CameraCompatibilityMode currentMode = EnumParser.parse(CameraCompatibilityMode.class,
				sharedPreferences.getString(key, null), CameraCompatibilityMode.Automatic);
		expertListPreference.setSummary(cameraCompatibilityLabel(currentMode));
	}

	/**
	 * Updates the summary associated with a device preference screen.
	 * 
	 * @param deviceScreen
	 *            Associated device screen.
	 * @param deviceIndex
	 *            In-order index of the selected device.
	 */
	private void updateDeviceScreen(PreferenceScreen deviceScreen, int deviceIndex)
	{
		// The selected device type
		Preference deviceTypePreference = deviceScreen
				.findPreference(String.format(Locale.US, "devices_%d_type", deviceIndex));
		// The screen and its summaries are rebuilt from the stored values on every call, so
		// repeated calls are idempotent.
		DeviceConfig deviceConfig = new DeviceConfig(deviceScreen.getSharedPreferences(), deviceIndex);

		// The summary
		if (deviceConfig.isValid() == false)
			deviceScreen.setSummary(R.string.settings_devices_device_summary_disabled);
		else
		{
			// Bluetooth devices add the stored device address after the type name. Other valid
			// devices show only the type name.
			if (deviceConfig.isBluetooth())
				deviceScreen.setSummary(AppComponents.getInstance().channelNameResolver.getDeviceName(deviceConfig.type)
						+ ": " + deviceConfig.getDeviceAddress());
			else
				deviceScreen
						.setSummary(AppComponents.getInstance().channelNameResolver.getDeviceName(deviceConfig.type));
		}

		// The type preference summary
		deviceTypePreference
				.setSummary(AppComponents.getInstance().channelNameResolver.getDeviceName(deviceConfig.type));

		// Is it enabled?
		deviceTypePreference.setEnabled(deviceSettingsEnabled);

		// Determine if we should show the preference to select the bluetooth
		// device used
		BluetoothPreference bluetoothDevicePreference = (BluetoothPreference) deviceScreen.findPreference(String
				.format(Locale.US, "devices_%d_bluetoothCombined", deviceIndex));
		if (deviceConfig.isBluetooth())
		{
			// If it is a bluetooth device, create the preference as necessary
			if (bluetoothDevicePreference == null)
			{
				bluetoothDevicePreference = new BluetoothPreference(this);
				// Created at most once per screen. The key set below lets the lookup above find it
				// on later calls, and it is removed again when the type stops being Bluetooth.
				deviceScreen.addPreference(bluetoothDevicePreference);
			}

			bluetoothDevicePreference.setTitle(R.string.settings_devices_device_bluetooth_device);
			bluetoothDevicePreference.setKey(String.format(Locale.US,
					"devices_%d_bluetoothCombined",
					deviceIndex));
			bluetoothDevicePreference.setEnabled(deviceSettingsEnabled);
			// Forces the list row to redraw after the title, key and enabled state change.
			bluetoothDevicePreference.notifyChanged();
		}
		else if (bluetoothDevicePreference != null)
			deviceScreen.removePreference(bluetoothDevicePreference);

		// Do the same for the file selection preference
		FilePreference fileDevicePreference = (FilePreference) deviceScreen
				.findPreference(String.format(Locale.US, "devices_%d_filename", deviceIndex));
		boolean isFileSource = false;
		// Only FileNmea counts as a file source. Every other type leaves the flag false and
		// removes the file preference.
		switch (deviceConfig.type)
		{
			case FileNmea:
				isFileSource = true;
				break;
		}

		if (isFileSource)
		{
			if (fileDevicePreference == null)
			{
				fileDevicePreference = new FilePreference(this);
				deviceScreen.addPreference(fileDevicePreference);
			}

			fileDevicePreference.setTitle(R.string.settings_devices_device_file);
			fileDevicePreference
					.setKey(String.format(Locale.US, "devices_%d_filename", deviceIndex));
			fileDevicePreference.setEnabled(deviceSettingsEnabled);
			fileDevicePreference.notifyChanged();
		}
		else if (fileDevicePreference != null)
			deviceScreen.removePreference(fileDevicePreference);

		// Obd device channels
		Preference fastObdChannelsPreference = (Preference) deviceScreen
				.findPreference("recordingObdFastChannels");
		boolean showObdFastChannels = false;
		// Only BluetoothObd shows the fast channels. All other types remove them if present.
		switch (deviceConfig.type)
		{
			case BluetoothObd:
				showObdFastChannels = true;
				break;
		}

		if (showObdFastChannels)
		{
			if (fastObdChannelsPreference == null)
				deviceScreen.addPreference(ObdChannelPreferences.createFastChannels(this,
						"recordingObdFastChannels"));
		}
		else if (fastObdChannelsPreference != null)
			deviceScreen.removePreference(fastObdChannelsPreference);

		Preference slowObdChannelsPreference = (Preference) deviceScreen
				.findPreference("recordingObdSlowChannels");
		boolean showObdSlowChannels = false;
		// Only BluetoothObd shows the slow channels. All other types remove them if present.
		switch (deviceConfig.type)
		{
			case BluetoothObd:
				showObdSlowChannels = true;
				break;
		}

		if (showObdSlowChannels)
		{
			if (slowObdChannelsPreference == null)
				deviceScreen.addPreference(ObdChannelPreferences.createSlowChannels(this,
						"recordingObdSlowChannels"));
		}
		else if (slowObdChannelsPreference != null)
			deviceScreen.removePreference(slowObdChannelsPreference);
	}
}
