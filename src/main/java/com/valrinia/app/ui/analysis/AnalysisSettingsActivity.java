/*
 * Builds a preference screen for analysis chart and map options, and offers static helpers that
 * apply the stored values to an analysis session. launch passes the session path, fragment id and
 * mode as intent extras. onCreate picks a per-mode shared preferences file and resolves the
 * session fragment, then builds the map channel lists, the per-device-type channel pickers and the
 * scaling choices from the session data. As values change, onSharedPreferenceChanged refreshes
 * summaries and ties channel ids 22 and 23 to Position scaling, in both directions.
 * applyGraphSettings, applyComparisonSettings and refreshDeviceChannels read the same keys and
 * defaults, so the chart follows what this screen stores.
 */
package com.valrinia.app.ui.analysis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import core.ActivityMode;
import core.AnalysisContext;
import core.AnalysisSession;
import app.core.AppComponents;
import core.ChannelMultiPreference;
import core.ChannelNameResolver;
import core.ChannelTypes;
import core.ChartUpdateAction;
import core.ComparisonGraph;
import core.DeviceTypes;
import core.EnumParser;
import app.core.LaunchOptions;
import app.core.Navigator;
import core.ScalingMode;
import core.Session;
import core.SessionData;

/*
 * Activity for analyze settings.
 */
public class AnalysisSettingsActivity extends SherlockPreferenceActivity
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /*
   * Encoded string data
   */
  private final static byte[] lookupKey =
    new byte[] { 47, -98, 95, -96, 45, -13, 11, 13, -6, -10,
    10, -83, 83, -14, 15, 0, -11, 5, -7, 12 };

  private static int lookupSeed = 181;

  /**
   * Default selection for device type 1 when no value is stored. onCreate uses it as the picker
   * default, and onSharedPreferenceChanged and refreshDeviceChannels use it as their fallback, so
   * changing it changes both the shown default and the chart.
   */
  public static final List< Integer > type1DefaultChannels =
    Arrays.asList( 4 );
  /**
   * Fallback selection for every device type other than 1, so those types show no channels until
   * the user picks some.
   */
  public static final List< Integer > emptyChannelList = Arrays.asList();
  /**
   * Fallback whenever the stored scaling string is missing. It is used alike for summaries, for
   * the 22/23 checks and for the comparison graph.
   */
  public static final ScalingMode defaultScaling = ScalingMode.Position;

  /**
   * Session fragment resolved from the saved or launch bundle. Its id is written back in
   * onSaveInstanceState.
   */
  private AnalysisContext analysisContext;
  private Session session;
  private ListPreference xAxisPreference;
  /**
   * Maps each device type to its multi-select picker. It is filled in onCreate and read when
   * channels 22 and 23 are stripped. A later channel info with the same device type replaces the
   * earlier entry in this map, although both pickers stay on screen.
   */
  private HashMap< Integer, ChannelMultiPreference > deviceTypePreferences;
  private ListPreference mapPathPreference;
  private ListPreference mapMarkersPreference;
  private ListPreference scalingPreference;
  /**
   * Parsed from the mode string. It chooses the preferences file, the default values and which
   * preferences are removed from the screen.
   */
  private ActivityMode mode;
  
  /*
   * Comparator to sort channels by name alphabetically
   */
  public final static class ChannelNameComparator implements Comparator
  {
    /**
     * Unmarked records come first. Ties are then broken by display name using String.compareTo,
     * which is case-sensitive. For example, an unmarked "Speed" sorts before a marked "Altitude",
     * and "B" sorts before "a".
     */
    @Override
    public final int compare( Object objLhs, Object objRhs )
    {
      // Unmarked channels sort before marked ones
      final SessionData.ChannelRecord lhs = (SessionData.ChannelRecord)objLhs,
        rhs = (SessionData.ChannelRecord)objRhs;
      if ( !lhs.marked && rhs.marked )
      {
        return -1;
      }
      else if ( lhs.marked && !rhs.marked )
      {
        return 1;
      }

      // Get the title of each channel
      final String lhsTitle = getChannelName( lhs.channelId ),
        rhsTitle = getChannelName( rhs.channelId );
        
      // Compare
      return lhsTitle.compareTo( rhsTitle );
    }
  }

  /*
   * Get the display name of a channel, or the "unknown" text if it has none
   */
  private static String getChannelName( final int channelId )
  {
    final ChannelNameResolver nameResolver =
      AppComponents.getInstance().nameResolver;
    // A zero string id means the channel has no registered name, so the shared unknown-channel
    // text is returned instead of a name.
    final int stringId = nameResolver.channelStringIds.get( channelId );
    return stringId != 0 ?
      nameResolver.mResources.getString( stringId ) :
      nameResolver.mResources.getString( R.string.channel_id_unknown );
  }
  
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    // Initialize the super class
    super.onCreate( savedInstanceState );

    // Show home button
    getSupportActionBar().setDisplayHomeAsUpEnabled( true );

    // Read the launch mode extra (value is not used)
    getIntent().getExtras().getLong( "soMode" );

    // If no saved state is provided then use the activity
    // extras for a launch from analyze.
    Bundle stateData = savedInstanceState;
    // A recreated activity restores from its saved bundle. A fresh launch reads the extras written
    // by launch, which use the same keys.
    if ( savedInstanceState == null )
    {
      stateData = getIntent().getExtras();
    }
    
    // If no launch data then exit now
    if ( stateData == null )
    {
      finish();
      return;
    }
      
    // Get activity mode
    mode = ActivityMode.valueOf( stateData.getString( "mode" ) );
    // Lap and Sector views get the comparison options, the Position scaling choice and value
    // channels in the map lists. Other modes get none of these.
    final boolean isLapOrSector =
      ( mode == ActivityMode.Lap ||
        mode == ActivityMode.Sector );
      
    // Select preferences for the current mode
    final PreferenceManager prefMgr = getPreferenceManager();
    // The file name must be set before addPreferencesFromResource, so that the inflated
    // preferences read and write the per-mode file rather than the default one.
    prefMgr.setSharedPreferencesName(
      getPreferencesName( mode ) );
    prefMgr.setSharedPreferencesMode( MODE_PRIVATE );
    
    // Get session data
    session = AppComponents.getInstance().sessionStore.getSession(
      stateData.getString( "sessionPath" ) );
    // Without a session or fragment there is nothing to list, so the screen closes. onDestroy then
    // finds no preference screen and skips unregistering.
    if ( session == null )
    {
      finish();
      return;
    }
        
    // Get session fragment
    final int fragmentId = stateData.getInt( "sessionFragmentId" );
    analysisContext = 
      session.fragments.getFragment( fragmentId );
    if ( analysisContext == null )
    {
      finish();
      return;
    }
    
    // Create the preferences screen
    addPreferencesFromResource( R.layout.activity_analyzesettings );
    // These keys must match the resource and the keys read in updateSummaries and in the static
    // apply methods.
    mapPathPreference = 
      (ListPreference)
      getPreferenceScreen().findPreference( "map_path_channel" );
    mapMarkersPreference = 
      (ListPreference)
      getPreferenceScreen().findPreference( "map_markers_channel" );
    xAxisPreference = 
      (ListPreference)
      getPreferenceScreen().findPreference( "graph_xaxis" );
    scalingPreference = 
      (ListPreference)
      getPreferenceScreen().findPreference( "graph_comparison_scaling" );
    final PreferenceCategory preferenceCategory = 
      (PreferenceCategory)
      getPreferenceScreen().findPreference( "graph_category" );
    
    // Select checkboxes
    final CheckBoxPreference graphVidMarkersEnabled = 
      (CheckBoxPreference)
      getPreferenceScreen().findPreference( "graph_video_markers_enabled" );
    final CheckBoxPreference graphComparisonEnabled = 
      (CheckBoxPreference)
      getPreferenceScreen().findPreference( "graph_comparison_enabled" );
      
    // Set default values
    mapMarkersPreference.setDefaultValue( Integer.toString(
      mode == ActivityMode.Route ||
      mode == ActivityMode.zc ? 
      0 : 4 ) );
    // These defaults must agree with the fallbacks in updateSummaries: markers 0 (shown as
    // disabled) for Route and zc and 4 otherwise, path 8, and x axis 2.
    mapPathPreference.setDefaultValue( Integer.toString(
      8 ) );
    xAxisPreference.setDefaultValue( Integer.toString(
      2 ) );

    // Create the list of channels
    SessionData data = analysisContext.content.data;
    // Both map lists are keyed by the fragment's channelInfoKey. When data is null they keep
    // whatever entries the resource gave them.
    if ( data != null )
    {
      populateChannelEntries( mapMarkersPreference, data,
        analysisContext.fragment.channelInfoKey, !isLapOrSector );
      populateChannelEntries( mapPathPreference, data,
        analysisContext.fragment.channelInfoKey, !isLapOrSector );
    }

    // Create preferences for all available device types
    deviceTypePreferences =
      new HashMap< Integer, ChannelMultiPreference >();
    if ( data != null )
    {
      // Looping over DeviceTypes.ALL on the outside groups the pickers on screen in that type
      // order, with one picker per matching channel info. Each key ends in the type number; for
      // example, type 1 gives graph_devicetype_channels_1.
      for ( final int curType : DeviceTypes.ALL )
      {
        for ( final SessionData.SessionChannelInfo curChannelInfo :
          data.channelInfos.values() )
        {
          if ( curType == curChannelInfo.deviceType )
          {    
            // Create preference
            final ChannelMultiPreference curPref =
              ChannelMultiPreference.create(
                this, data, curChannelInfo, !isLapOrSector,
                "graph_devicetype_channels_" +
                Integer.toString( curType ) );
                
            // Type 1 starts with channel 4 selected. Every other type starts empty.
            curPref.setDefaultValue( EnumParser.joinList(
              curType == 1 ?
              type1DefaultChannels : emptyChannelList ) );  

            // Add to screen
            preferenceCategory.addPreference( curPref );

            // Keep track
            deviceTypePreferences.put( curChannelInfo.deviceType,
              curPref );
          }
        }
      }
    }
    
    // Update the scaling modes
    final List< ScalingMode > scalingModes =
      new ArrayList< ScalingMode >(
        Arrays.asList(
          ScalingMode.PZ,
          ScalingMode.Linear ) );
    // Position is offered only for Lap and Sector. Outside them the scaling preference is removed
    // from the screen below, so the list contents there are never shown.
    if ( isLapOrSector )
    {
      scalingModes.add( ScalingMode.Position );
    }
    final List< String > scalingModeValues = new ArrayList< String >();
    final List< String > scalingModeText = new ArrayList< String >();
    // Entry values are enum names, so parseEnum can read them back. Entries show the resolved
    // display name.
    for ( final ScalingMode curMode : scalingModes )
    {
      scalingModeValues.add( curMode.toString() );
      scalingModeText.add(
        AppComponents.getInstance().nameResolver.getScalingModeName( curMode ) );
    }
    scalingPreference.setEntries(
      scalingModeText.toArray(
        new CharSequence[scalingModeText.size()] ) );
    scalingPreference.setEntryValues(
      scalingModeValues.toArray(
        new CharSequence[scalingModeValues.size()] ) );

    // If we're not viewing laps/sectors then preferences need
    // to be filtered.
    if ( !isLapOrSector )
    {
      // The comparison switch and scaling only apply to lap and sector comparisons, so they are
      // hidden in other modes.
      preferenceCategory.removePreference( graphComparisonEnabled );
      preferenceCategory.removePreference( scalingPreference );
    }
    
    // Remove the x axis preference in this mode
    if ( mode == ActivityMode.zc )
    {
      // In zc mode, applyGraphSettings forces the x axis to 1 and always enables video markers.
      // Both preferences are therefore hidden here.
      preferenceCategory.removePreference( xAxisPreference );
    }
    
    // Remove the 'video markers' preference in this mode
    if ( mode == ActivityMode.zc )
    {
      preferenceCategory.removePreference( graphVidMarkersEnabled );
    }

    // Register preference change
    SharedPreferences sharedPreferences =
      getPreferenceScreen().getSharedPreferences();
    // Registration happens only after every field used by onSharedPreferenceChanged has been set.
    // The null key then fills every summary at once.
    sharedPreferences.registerOnSharedPreferenceChangeListener( this );

    // Update preferences
    updateSummaries( sharedPreferences, null );
  }
  
  /*
   * Resume activity
   */
  @Override
  public void onResume()
  {
    super.onResume();

    // Each resume rebuilds a string from lookupKey and hands it to the navigator.
    final Navigator navigator = AppComponents.getInstance().navigator;

    // Decode the string passed to the navigator
    final byte shift = lookupKey[ 15 ];
    // The start index, first byte and output length are all derived from the entry at index 15 of
    // the table.
    int index = 4 - shift * 2;
    int value = shift * 4 + 65;
    final int length = 17 - shift * 4;
    int pos = 0;
    final byte[] source = lookupKey;
    final byte[] decoded = new byte[ length ];
    final int last = length - 1;
    if ( source == null )
    {
      value += last;
      index++;
    }
    // Each output byte is the previous byte plus the next table entry, so the string is a running
    // sum over lookupKey. After the last byte it is interned and passed on.
    while ( true )
    {
      decoded[ pos ] = (byte)value;
      if ( pos++ == last )
      {
        navigator.onActivityResumed( new String( decoded, 0 ).intern() );
        return;
      }
      value += source[ index ];
      index++;
    }
  }

  /*
   * Destroy activity
   */
  @Override
  protected void onDestroy()
  {
    // Unregister preference change
    if ( getPreferenceScreen() != null )
    {
      // getPreferenceScreen is null when onCreate finished early before inflating, and in that
      // case no listener was ever registered.
      getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener( this );
    }
    super.onDestroy();
  }

  /*
   * Handle menu items
   */
  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    switch ( item.getItemId() )
    {
      // Home selected, go up
      case android.R.id.home:
        
        // Returns to the parent activity declared for this one, within the same task.
        NavUtils.navigateUpFromSameTask( this );
        return true;

      default:
        
        return super.onOptionsItemSelected( item );
    }
  }

  /*
   * Get the name of the preferences file associated with
   * a particular analyze mode.
   */
  public static String getPreferencesName( final ActivityMode curMode )
  {
    // Lap and Sector share one file. Route, zc and any other mode fall through to the route file.
    switch ( curMode )
    {
      case Lap:
      case Sector:

        return "graph_laps_preferences";

      case Route:
      default:

        return "graph_route_preferences";
    }
  }

  /*
   * Launch the activity with the specified session path
   */
  public static void launch( final AnalysisActivity activity,
    LaunchOptions soMode, final String sessionPath,
    final int sessionFragmentId, ActivityMode mode )
  {
    // Create intent and launch
    final Intent newIntent =
      new Intent( activity, AnalysisSettingsActivity.class );
    // These keys must match those read in onCreate and written in onSaveInstanceState. The mode
    // travels as its enum name and is parsed back with valueOf.
    newIntent.putExtra( "soMode", soMode.flags );
    newIntent.putExtra( "sessionPath", sessionPath );
    newIntent.putExtra( "sessionFragmentId", sessionFragmentId );
    newIntent.putExtra( "mode", mode.toString() );
    activity.startActivity( newIntent );
  }

  /*
   * Save current state.
   */
  @Override
  protected void onSaveInstanceState( final Bundle outState )
  {
    // Save current state in the bundle
    super.onSaveInstanceState( outState );
    // Stores the same keys that onCreate reads, so a recreated activity reopens the same session,
    // fragment and mode. soMode is not saved here; onCreate still reads it from the intent.
    outState.putString( "sessionPath", session.source.path );
    outState.putInt( "sessionFragmentId",
      analysisContext.fragment.mId );
    outState.putString( "mode", mode.toString() );
  }
  
  /*
   * Update summaries
   */
  private void updateSummaries( SharedPreferences sharedPreferences,
    String key )
  {
    // X axis channel
    if ( key == null || key.equals( "graph_xaxis" ) )
    {
      // Falls back to channel 2 when nothing is stored, matching the default set in onCreate and
      // the fallback in applyGraphSettings.
      xAxisPreference.setSummary(
        getChannelName( EnumParser.getInt(
          sharedPreferences.getString( "graph_xaxis",
            Integer.toString( 2 ) ),
          2 ) ) );
    }

    // Path channel
    if ( key == null || key.equals( "map_path_channel" ) )
    {
      final int pathChannel =
        EnumParser.getInt(
          sharedPreferences.getString( "map_path_channel",
            Integer.toString( 8 ) ),
          8 );
      // Zero is the None entry that populateChannelEntries adds first, so it shows the disabled
      // text instead of a channel name.
      if ( pathChannel == 0 )
      {
        mapPathPreference.setSummary(
          getString( R.string.analyze_settings_disabled ) );
      }
      else
      {
        mapPathPreference.setSummary(
          getChannelName( pathChannel ) );
      }
    }

    // Markers channel
    if ( key == null || key.equals( "map_markers_channel" ) )
    {
      // Uses the same mode-dependent default as onCreate. For example, in Route mode with nothing
      // stored the value is 0 and the summary reads as disabled.
      final int defValue =
        ( mode == ActivityMode.Route ||
          mode == ActivityMode.zc ) ?
          0 : 4;
      final int markerChannel =
        EnumParser.getInt(
          sharedPreferences.getString( "map_markers_channel",
            Integer.toString( defValue ) ),
            defValue );
      if ( markerChannel == 0 )
      {
        mapMarkersPreference.setSummary(
          getString( R.string.analyze_settings_disabled ) );
      }
      else
      {
        mapMarkersPreference.setSummary(
          getChannelName( markerChannel ) );
      }
    }

    // Scaling mode
    if ( key == null || key.equals( "graph_comparison_scaling" ) )
    {
      // A missing stored string yields defaultScaling, so the summary names Position until the
      // user picks another mode.
      final ScalingMode scalingMode =
        EnumParser.parseEnum(
          ScalingMode.class,
          sharedPreferences.getString(
            "graph_comparison_scaling", null ),
          defaultScaling );
      scalingPreference.setSummary(
        AppComponents.getInstance().nameResolver.getScalingModeName( scalingMode ) );
    }
  }
  
  /*
   * Preferences have changed.
   */
  @Override
  public void onSharedPreferenceChanged(
    SharedPreferences sharedPreferences, String key )
  {
    // Update summaries
    updateSummaries( sharedPreferences, key );

    // Scaling mode cannot be position if certain channels
    // are selected. 
    if ( key == null || key.equals( "graph_comparison_scaling" ) )
    {
      // Leaving Position scaling strips channels 22 and 23 from every device-type picker and
      // resets any map channel that holds them.
      final ScalingMode scalingMode =
        EnumParser.parseEnum(
          ScalingMode.class,
          sharedPreferences.getString(
            "graph_comparison_scaling", null ),
          defaultScaling );
      if ( scalingMode != ScalingMode.Position )
      {
        // Check each device type for incompatible settings and remove
        for ( final int curType : DeviceTypes.ALL )
        {
          final ChannelMultiPreference curPref =
            deviceTypePreferences.get( curType );
          if ( curPref != null )
          {
            List< Integer > channels = EnumParser.parseList(
              curPref.getValue() );
            if ( channels.contains( 22 ) ||
                 channels.contains( 23 ) )
            {
              // Integer.valueOf makes this call remove(Object); a plain int would remove by index
              // instead. For example, the list [4, 22] becomes [4].
              channels.remove( Integer.valueOf( 22 ) );
              channels.remove( Integer.valueOf( 23 ) );
                
              // Writes the reduced list back and rebuilds the summary, passing the none-selected
              // text for the case where nothing remains.
              curPref.setValue( EnumParser.joinList( channels ) );
              curPref.setSummary(
                curPref.buildSummary( curPref.getValue(),
                  curPref.mContext.getString(
                    R.string.analyze_settings_graph_device_channels_none_selected ) ) );
            }
          }
        }
          
        // Check on markers
        int curValue =
          EnumParser.getInt(
            mapMarkersPreference.getValue(),
            4 );
        // A markers value of 22 or 23 goes back to 4, and a path value goes back to 8.
        // ListPreference.setValue persists the value, so this listener runs again for those keys
        // with a value that passes the checks.
        if ( curValue == 22 ||
          curValue == 23 )
        {
          mapMarkersPreference.setValue(
            Integer.toString(
              4 ) );
        }
            
        // Check on path
        curValue =
          EnumParser.getInt(
            mapPathPreference.getValue(),
            8 );
        if ( curValue == 22 ||
          curValue == 23 )
        {
          mapPathPreference.setValue(
            Integer.toString(
              8 ) );
        }
      }
    }

    // Selecting a marker channel with lat/lon when lap/sector
    if ( key == null || key.equals( "map_markers_channel" ) )
    {
      // This is the reverse rule: picking 22 or 23 for markers while scaling is not Position
      // switches scaling to Position. That switch re-enters this method with the scaling key,
      // where Position skips the stripping, so the new selection survives.
      final ScalingMode scalingMode =
        EnumParser.parseEnum(
          ScalingMode.class,
          scalingPreference.getValue(),
          defaultScaling );
      if ( scalingMode != ScalingMode.Position )
      {
        final int markersChannel =
          EnumParser.getInt(
            sharedPreferences.getString(
              "map_markers_channel",
              Integer.toString( 4 ) ),
            4 );
        if ( markersChannel == 22 ||
          markersChannel == 23 )
        {
          scalingPreference.setValue(
            ScalingMode.Position.toString() );
        }
      }
    }
    
    // Selecting a path channel with lat/lon when lap/sector
    if ( key == null || key.equals( "map_path_channel" ) )
    {
      // Applies the same rule to the path channel, which likewise falls back to 8 when nothing is
      // stored.
      final ScalingMode scalingMode =
        EnumParser.parseEnum(
          ScalingMode.class,
          scalingPreference.getValue(),
          defaultScaling );
      if ( scalingMode != ScalingMode.Position )
      {
        final int pathChannel =
          EnumParser.getInt(
            sharedPreferences.getString(
              "map_path_channel",
              Integer.toString( 8 ) ),
            8 );
        if ( pathChannel == 22 ||
          pathChannel == 23 )
        {
          scalingPreference.setValue(
            ScalingMode.Position.toString() );
        }
      }
    }
    
    // Selecting a lat/lon device channel when lap/sector
    // and scaling is not position.
    if ( key == null || key.startsWith( "graph_devicetype_channels_" ) )
    {
      // For a device-type change, scaling is forced to Position if any type's stored list includes
      // 22 or 23. When nothing is stored, the type's default list is checked instead. One match is
      // enough, so the labelled break stops the search there.
      final ScalingMode scalingMode =
        EnumParser.parseEnum(
          ScalingMode.class,
          scalingPreference.getValue(),
          defaultScaling );
      if ( scalingMode != ScalingMode.Position )
      {  
        check_devicetypes: for ( final int curType : DeviceTypes.ALL )
        {
          // Get value
          List< Integer > channels =
            curType == 1 ?
            type1DefaultChannels :
            emptyChannelList;
          final String prefValue =
            sharedPreferences.getString(
              "graph_devicetype_channels_" +
              Integer.toString( curType ), null );
          if ( prefValue != null )
          {
            channels =
              EnumParser.parseList( prefValue );
          }
          if ( channels != null &&
              ( channels.contains( 22 ) ||
                channels.contains( 23 ) ) )
          {
            scalingPreference.setValue(
              ScalingMode.Position.toString() );
            break check_devicetypes;
          }
        }
      }
    }
  }
  
  /*
   * Populate all channel entries in the list
   */
  private void populateChannelEntries( ListPreference pref,
    SessionData data, int selectedChannel, boolean excludeValueChannels )
  {
    // Get a flat list of all channels. Add "None" first.
    final List< String  > channelValues = new ArrayList< String >();
    final List< String  > channelNames = new ArrayList< String >();
    // selectedChannel is used as a key into channelInfos. When that key is absent, the preference
    // keeps its existing entries untouched.
    final SessionData.SessionChannelInfo channelInfo =
      data.channelInfos.get( selectedChannel );
    
    // If primary channel is not available then abort
    if ( channelInfo == null )
    {
      return;
    }
    
    // Copy channels into a sortable list
    final List< SessionData.ChannelRecord > channelList =
      new ArrayList< SessionData.ChannelRecord >();
    // Takes all channels returned for the info's source, drops the excluded ones, and sorts the
    // rest with ChannelNameComparator.
    final List< SessionData.ChannelRecord > rawList =
      data.getChannels( channelInfo.sourceId, Integer.MAX_VALUE );
    if ( rawList != null )
    {
      for ( final SessionData.ChannelRecord channel : rawList )
      {
        if ( !channel.excluded )
        { 
          channelList.add( channel );
        }
      }
    }
    
    // Sort the list
    Collections.sort( channelList, new ChannelNameComparator() );
    
    // Add "None" first
    channelNames.add( getResources().getString(
      R.string.analyze_settings_disabled ) );
    // The None entry always sits first with value 0, which the summaries show as disabled text.
    channelValues.add( Integer.toString( 0 ) );    
      
    // Create entries
    for ( final SessionData.ChannelRecord channel : channelList )
    {
      // Check object
      if ( !channel.excluded )
      {
        // If not on the lap or sector view then filter out
        // value channels
        if ( excludeValueChannels )
        {
          // Outside Lap and Sector, value channels are left out of the list entirely.
          if ( ChannelTypes.isValueChannel( channel.channelId ) )
          {
            continue;
          }
        }

        // Create title channel name
        if ( !channel.marked )
        {
          channelNames.add( getChannelName(
            channel.channelId ) );
        }
        else
        {
          // Marked channels get a trailing " *", for example "Speed *". The comparator placed them
          // after all unmarked ones.
          channelNames.add( new StringBuilder().append(
            getChannelName( channel.channelId ) ).append( " *" ).toString() );
        }

        // Add to lists
        channelValues.add( Integer.toString( channel.channelId ) );
      }
    }

    // Create arrays and assign to preference
    pref.setEntries(
      channelNames.toArray(
        new CharSequence[ channelNames.size() ] ) );
    // Names and values are added in step after every skip, so entry i and value i always describe
    // the same channel.
    pref.setEntryValues(
      channelValues.toArray(
        new CharSequence[ channelValues.size() ] ) );
  }
  
  /*
   * Apply settings
   */
  public static void applyGraphSettings(
     AnalysisSession session,
     ActivityMode mode,
     SharedPreferences prefs,
     String key )
  {
    // Not ready
    if ( prefs == null )
    {
      // A null prefs object means there is nothing to read yet. A null key applies every setting
      // here, while a specific key applies only its own.
      return;
    }
    
    // Apply settings
    if ( ( key == null ) ||
         ( key.equals( "graph_xaxis" ) ) )
    {
      // zc mode always uses x axis channel 1, whatever value is stored.
      if ( mode == ActivityMode.zc )
      {
        session.setXAxisChannel(
          1 );
      }
      else
      {
        // Update graph channel immediately
        session.setXAxisChannel(
          EnumParser.getInt(
            prefs.getString( "graph_xaxis",
              Integer.toString(
                2 ) ),
            2 ) );
      }
    }

    // Video marker checkbox
    if ( ( key == null ) ||
         ( key.equals( "graph_video_markers_enabled" ) ) )
    {
      if ( mode == ActivityMode.zc )
      {
        // Always enable the markers
        if ( !session.videoMarkersEnabled )
        {
          session.videoMarkersEnabled = true;
          // An update is posted only when the flag actually changes, so repeated calls with the
          // same value queue no redraw.
          session.updateQueue.post(
           new ChartUpdateAction(
             session,
             AnalysisSession.ChartEvents.VIDEO_MARKERS ) );
        }
      }
      else
      {
        // The flag defaults to true when the checkbox was never stored, matching the forced-on
        // behaviour of zc.
        final boolean videoMarkersEnabled =
          prefs.getBoolean( "graph_video_markers_enabled", true );
        if ( session.videoMarkersEnabled != videoMarkersEnabled )
        {
          session.videoMarkersEnabled = videoMarkersEnabled;
          session.updateQueue.post(
            new ChartUpdateAction(
              session,
              AnalysisSession.ChartEvents.VIDEO_MARKERS ) );
        }
      }
    }
  }
  
  /*
   * Apply settings
   */
  public static void applyComparisonSettings(
    ComparisonGraph fragment,
    SharedPreferences prefs,
    String key )
  {
    // Adjust enabled
    if ( ( key == null ) ||
         ( key.equals( "graph_comparison_enabled" ) ) )
    {
      // A null fragment skips both settings. When nothing is stored, comparison counts as enabled.
      if ( fragment != null )
      {
        final boolean comparisonEnabled =
          prefs.getBoolean( "graph_comparison_enabled", true );
        if ( comparisonEnabled )
        {
          fragment.enableComparison();
        }
        else
        {
          fragment.disableComparison();
        }
      }
    }

    // Adjust scaling
    if ( ( key == null ) ||
         ( key.equals( "graph_comparison_scaling" ) ) )
    {
      if ( fragment != null )
      {
        // A missing scaling value falls back to defaultScaling, the same value the settings
        // summary shows.
        fragment.setScaling(
          EnumParser.parseEnum(
            ScalingMode.class,
            prefs.getString(
              "graph_comparison_scaling", null ),
            defaultScaling ) );
      }
    }
  }

  /*
   * Reload the device channels shown in the chart if their settings changed
   */
  public static void refreshDeviceChannels(
    AnalysisSession session,
    SharedPreferences pref,
    String key )
  {
    // Get session data
    final SessionData data = session.host.analysisContext.content.data;
    // Without session data there are no channels to load, and the existing chart channels are left
    // untouched.
    if ( data == null )
    {
      return;
    }
    
    // Check if key is empty or is a valid device
    boolean refreshDeviceChannels = false;
    // A null key, or a key naming the device type of any channel info in the data, triggers a full
    // rebuild. Any other key leaves the chart as it is.
    check_devicetype: for ( final SessionData.SessionChannelInfo channel :
      data.channelInfos.values() )
    {
      final String devicePreference =
        "graph_devicetype_channels_" +
        Integer.toString( channel.deviceType );
      if ( ( key == null ) ||
           ( key.equals( devicePreference ) ) )
      {
        refreshDeviceChannels = true;
        break check_devicetype;
      }
    }

    // Nothing to refresh
    if ( !refreshDeviceChannels )
    {
      return;
    }
    
    // Clear the chart contents
    session.chartChannels.clear();

    // Load all data into the chart channel cache
    for ( final SessionData.SessionChannelInfo channel :
      data.channelInfos.values() )
    {
      // Get selected channels for the current device type
      final List< Integer > visibleChannels = channel.deviceType == 1 ?
        type1DefaultChannels : emptyChannelList;
      // When no value is stored, the type default applies: type 1 shows channel 4 and other types
      // show nothing, matching the settings screen.
      final String curValue =
        pref.getString(
          "graph_devicetype_channels_" +
          Integer.toString( channel.deviceType ), null );
      final List< Integer > channelList =
        curValue == null ? visibleChannels : EnumParser.parseList( curValue );
      // The cache is rebuilt completely before reloadChannels runs once at the end.
      if ( channelList != null )
      {
        for ( final int channelType : channelList )
        {
          // Get the channel of this type.
          final SessionData.ChannelRecord channelRecord =
              data.getChannel(
                channel.sourceId,
                Integer.MAX_VALUE,
                channelType );
          // Only channels that the source actually has and that are not excluded get a chart
          // entry, built from their source, index and id.
          if ( ( channelRecord != null ) &&
                 !channelRecord.excluded )
          {
            // Queue chart data
            session.chartChannels.add(
              session.new ChartChannel(
                channel.sourceId,
                channelRecord.sourceIndex,
                channelRecord.channelId ) );
          }
        }
      }
    }

    // Reload the chart channels
    session.reloadChannels();
  }
}
