/*
 * Drives a list screen that shows either the laps of an opened recording session (state 1) or the
 * entries held by a TrackPlayer (state 2). Arguments and saved bundles give the session directory
 * and mode. resume opens the session, registers this object as its callback and lap-state
 * listener, and builds the items, while pause unregisters them again. Every callback and mode
 * switch rebuilds the whole item list and then notifies the StateListener.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

final public class PlaybackController
  extends EditorPage
  implements RecordingSession.SessionCallback, LapState.Listener, TrapLineSelector.TrapLineListener, TrackPlayer.Listener
{
  /**
   * Mixed into every decoded char; the cast to char in decode keeps only its low 16 bits.
   */
  private static long stringKey = -3827883509814624846L;

  final public HomeNavigator host;
  final public AppContext context;
  private final TrackPlayer session;

  public List<ListItem> items;

  private String sessionPath;

  final private StateListener listener;
  public RecordingSession track;
  /**
   * Screen mode: 1 lists laps of the open session, 2 lists the TrackPlayer's entries; any other
   * value yields an empty list.
   */
  public int state;

  public PlaybackController(AppContext context, HomeNavigator host, StateListener listener)
  {
    this.context = context;
    this.host = host;
    this.listener = listener;
    this.session = new TrackPlayer(this.context, this);
    this.state = 1;
    this.items = new ArrayList();
  }

  @Override
  public boolean restoreState(KeyValueStore args, KeyValueStore saved)
  {
    if (args == null) {
      return false;
    }
    // trackId is read before saved state can replace args, so it always comes from the arguments.
    this.session.trackId = args.getLong("trackId");
    // Saved state takes precedence over the arguments.
    if (saved != null) {
      args = saved;
    }
    if (args == null) {
      return false;
    }
    sessionPath = args.getString("sessionPath");
    // Falls back to lap mode (1) when no state was stored.
    state = args.getInt("state", 1);
    return true;
  }

  @Override
  public void resume()
  {
    this.context.getNetworkClient().sendScreen(decode(new char[]{}).intern());
    // The player is resumed before the track is loaded, and listeners are registered only after
    // loadTrack so that a newly opened session gets them.
    this.session.resume();
    loadTrack(this.sessionPath);
    registerListeners();
    rebuildItems();
    // With no session, the screen falls back to the session list if the host is still loading;
    // otherwise the user is asked what to do.
    if (track == null) {
      if (host.isLoading()) {
        state = 2;
        rebuildItems();
        return;
      }
      showErrorDialog();
    }
  }

  @Override
  public void pause()
  {
    session.paused = true;
    // Balances registerListeners from resume so a paused screen gets no session events.
    unregisterListeners();
  }

  @Override
  public KeyValueStore saveState() {
    KeyValueStore bundle = this.context.createEmptyBundleHolder();
    // Stores the directory of the session actually open, which may differ from the restored
    // sessionPath.
    bundle.putString("sessionPath", track != null ? track.session.directory : null);
    bundle.putInt("state", state);
    return bundle;
  }

  public static KeyValueStore buildArguments(AppContext context, String sessionPath, long trackId) {
    KeyValueStore bundle = context.createEmptyBundleHolder();
    bundle.putString("sessionPath", sessionPath);
    bundle.putLong("trackId", trackId);
    return bundle;
  }

  /**
   * In mode 2 this reports whether the player has a load in flight; otherwise it is true while no
   * session is open or the open session has started.
   */
  public boolean isLoading() {
    if (state == 2) {
      return session.activeLoad != null;
    }
    return track == null || track.started;
  }

  public static String getSessionPath(KeyValueStore bundle) {
    return bundle.getString("sessionPath");
  }

  public static int getFragmentId(KeyValueStore bundle)
  {
    return bundle.getInt("fragmentId");
  }

  public static long getStartTimestamp(KeyValueStore bundle) {
    return bundle.getLong("startFimestamp");
  }

  public static long getFinishTimestamp(KeyValueStore bundle) {
    return bundle.getLong("finishTimestamp");
  }

  public void loadTrack(String path)
  {
    // A null path keeps the current session, and the same directory is not reopened; only a
    // different directory replaces it.
    if (path != null) {
      if (track == null) {
        this.track = this.context.getFileHelper().helper.openSession(path);
      } else if (!track.session.directory.equals(path)) {
        this.track = this.context.getFileHelper().helper.openSession(path);
      }
    }
    // Listeners are notified here and again at the end of rebuildItems.
    this.listener.onChanged();
    rebuildItems();
  }

  public void registerListeners()
  {
    if (track != null) {
      this.track.callbacks.add(this);
      this.track.state.listeners.add(this);
    }
  }

  public void unregisterListeners()
  {
    if (track != null) {
      this.track.callbacks.remove(this);
      this.track.state.listeners.remove(this);
    }
  }

  void showErrorDialog()
  {
    // The message is a format string from prefs filled with two more pref strings; the first
    // choice does nothing, the second closes the host and clears its errors.
    this.host
            .askAction(String.format(this.context.getPrefs().getString(10, 1502, ""), this.context.getPrefs().getString(10, 1601, ""), this.context.getPrefs().getString(10, 1603, "")), new HomeNavigator.Callback()
            {
              @Override
              public void run2() {
              }
            }, new HomeNavigator.Callback()
            {
              @Override
              public void run2() {
                host.close();
                host.clearErrors();
              }
            });
  }

  public void rebuildItems()
  {
    this.items.clear();
    switch (state) {
      case 1: {
        if (track != null) {
          Session lapSession = track.state.series;
          Lap referenceLap;
          // The reference lap is cached on the series: computed once via findBestLapAfter(null)
          // and written back, so later rebuilds reuse it.
          if (lapSession.lastLap != null) {
            referenceLap = lapSession.lastLap;
          } else {
            lapSession.lastLap = lapSession.findBestLapAfter(null);
            referenceLap = lapSession.lastLap;
          }
          // Each lap becomes a kind-1 item paired with the same reference lap.
          for (Lap lap : track.state.getLaps(false, false, false)) {
            this.items.add(new ListItem(this.context, lap, referenceLap));
          }
        }
        break;
      }
      case 2: {
        int count = this.session.entries.size();
        // One kind-2 item per player entry, in entry order.
        for (int index = 0; index < count; index++) {
          this.items
                  .add(new ListItem(this.context, new TrackLabelFormatter(this.session.context, this.session.entries.get(index))));
        }
        break;
      }
      default:
        break;
    }
    this.listener.onChanged();
  }

  @Override
  public void refreshNow()
  {
    this.rebuildItems();
  }

  @Override
  public void onPausing() {
    this.rebuildItems();
  }

  @Override
  public void onLoadComplete()
  {
    this.rebuildItems();
  }

  @Override
  public void onTrapLineError(TrapLine trapLine, Throwable error)
  {
    rebuildItems();
  }

  @Override
  public void onTrapSelected(Trap trap)
  {
    rebuildItems();
  }

  @Override
  public void onTrackChanged()
  {
    this.rebuildItems();
  }

  @Override
  public void onChanged()
  {
    this.rebuildItems();
  }

  // Decodes an obfuscated string literal: the first char is the seed.
  private static String decode(char[] encoded)
  {
    // The encoded text is missing from this source (empty table): nothing to decode.
    if (encoded.length == 0) {
      // An empty table yields an empty string.
      return "";
    }
    char seed = encoded[0];
    char[] decoded = new char[encoded.length - 1];
    for (int index = 1; index < encoded.length; index++) {
      decoded[index - 1] = (char) (encoded[index] ^ index * seed ^ stringKey);
    }
    return new String(decoded);
  }

  /**
   * Shows the list of sessions to pick the lap from, instead of the laps of the current session.
   */
  public static final class SelectSessionAction extends Action2
  {
    private final PlaybackController owner;

    public SelectSessionAction(PlaybackController owner)
    {
      this.owner = owner;
    }

    @Override
    public boolean isVisible()
    {
      return owner.state != 2;
    }

    @Override
    public void execute(Object arg)
    {
      owner.state = 2;
      owner.session.resume();
      owner.rebuildItems();
    }
  }

  public interface StateListener
  {
    void onChanged();
  }

  /**
   * An entry of the list: kind 1 carries a lap and the reference lap it is shown against, kind 2
   * carries a formatter for a player entry.
   */
  public static final class ListItem
  {
    public Lap track;
    public Lap nextTrack;
    public final int kind;
    public final AppContext context;
    public TrackLabelFormatter fragment;

    ListItem(AppContext context, Lap track, Lap nextTrack)
    {
      this.track = track;
      this.nextTrack = nextTrack;
      this.kind = 1;
      this.context = context;
    }

    ListItem(AppContext context, TrackLabelFormatter fragment) {
      this.context = context;
      this.fragment = fragment;
      this.kind = 2;
    }
  }

}
