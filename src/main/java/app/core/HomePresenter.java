package app.core;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Home screen presenter. It routes pending recording, export and import tasks to the navigator,
 * records editors reported by state changes, and runs a prompt-scoring poll 5 s after each resume.
 */
public class HomePresenter
  extends Presenter
  implements StateListener, ResultListener3
{
  // Encoded character table and factor used by decodeString
  private static final char[] ENCODED_CHARS = { 'M', '\ud778', '\uae5b', '\u8525' };
  private static final long DECODE_FACTOR = -1553437466146580711L;

  public final AppContext appContext;
  public final HomeNavigator navigator;
  public final boolean isTablet;
  private final boolean isDebug;
  private final RefreshListener refreshListener;
  private final TaskExecutor scheduler;
  private final PromptEvaluator pollTask = new PromptEvaluator();
  public boolean appStartDone;
  private boolean wasPaused;
  boolean actionPending;
  private WeakReference<Presenter> screenRef;
  private EditorPage activeEditor;
  private EditorPage pendingEditor;
  public boolean isHidden;

  public HomePresenter(AppContext ctx, HomeNavigator nav, RefreshListener refreshListener)
  {
    appContext = ctx;
    navigator = nav;
    isTablet = false;
    isDebug = false;
    this.refreshListener = refreshListener;
    // Starts as a weak reference to null so refresh() can call get() straight away; held weakly so
    // this presenter does not keep the screen reachable.
    screenRef = new WeakReference(null);
    scheduler = ctx.getFileHelper().createTask();
  }

  static EditorPage getPendingEditor(HomePresenter presenter)
  {
    return presenter.pendingEditor;
  }

  @Override
  public final HomeNavigator getErrorInfo()
  {

    return navigator;
  }

  @Override
  public final AppContext getSessionInfo()
  {

    return appContext;
  }

  @Override
  public boolean restoreState(KeyValueStore previous, KeyValueStore saved)
  {
    // True whenever saved state exists, meaning this is a restored instance; a fresh start leaves
    // it false.
    wasPaused = (saved != null);
    // Defaults to false when there is no saved state or the key is absent.
    appStartDone = (saved != null && saved.getBoolean("appStartDone", false));
    return true;
  }

  @Override
  public void resume()
  {

    appContext.taskRunner.threadsByName.remove(decodeString(4, 0, '\000').intern());

    // On a fresh start with no pending task, wasPaused is set here, so the active editor is
    // invoked at most once and later resumes go straight to dispatchTransfer.
    if (!wasPaused) {
      if (appContext.getAppState().accepts(TaskHandler.TaskType.Recording) || appContext.getAppState().accepts(TaskHandler.TaskType.Exporting) || appContext.getAppState().accepts(TaskHandler.TaskType.Importing))
      {
        dispatchTransfer();
      } else {
        wasPaused = true;
        if (activeEditor != null) {
          EditorPage listener = activeEditor;
          try
          {

            Class cls = (Class) ClassLoaderHelper.callReflective(209, 4, '\u1ff7');

            cls.getMethod("\u1da8", null).invoke(listener, null);

          }
          catch (Throwable t)
          {
            // Reflective calls wrap failures, so the cause is rethrown when present to surface the
            // original exception.
            Throwable cause = t.getCause();
            if (cause != null) {
              throw rethrow(cause);
            }
            throw rethrow(t);
          }
        }
      }
    }
    else {
      dispatchTransfer();
    }

    // pause() removes this task, so the poll only fires if the presenter stays resumed for 5000
    // ms.
    scheduler.postDelayed(pollTask, 5000);
    refreshListener.onRefresh();
  }

  @Override
  public void pause() {

    scheduler.removeCallbacks(pollTask);
  }

  @Override
  public KeyValueStore saveState()
  {

    KeyValueStore store = appContext.createEmptyBundleHolder();
    store.putBoolean("appStartDone", appStartDone);
    return store;
  }

  @Override
  public final void refresh()
  {

    Presenter m = screenRef.get();
    if (m != null) {
      m.refresh();
    }
    dispatchTransfer();
  }

  /**
   * Priority order is Recording, Exporting, Importing; the home call is attempted only when none
   * is pending, app start is done and the navigator is ready.
   */
  private void dispatchTransfer()
  {
    if (appContext.getAppState().accepts(TaskHandler.TaskType.Recording)) {
      navigator.resetPreference(Environment2.create(appContext, navigator.getPreferenceCount()));

    }
    else if (appContext.getAppState().accepts(TaskHandler.TaskType.Exporting)) {
      navigator.openDetails(ExportFactory.buildItemBundle(appContext, null));
    }
    else if (appContext.getAppState().accepts(TaskHandler.TaskType.Importing)) {
      navigator.showColor(ImportManager.createBundle(appContext));
    }
    else if ((appStartDone) && 
      (navigator.isReady()))
    {
      maybeSendHomeCall();
      refreshListener.onRefresh();
    }
  }

  private void maybeSendHomeCall()
  {
    Set<Object> permissions = navigator.getRequestedPermissions();
    final long now = System.currentTimeMillis();
    final Prefs prefs = appContext.createNamedStore("uiprefs_main");
    // 604800000 ms is 7 days.
    long minIntervalMs = 604800000L;
    long lastHomeCall = prefs.getLong("mainLatestHomeCall", 0L);
    // Send when the stored time lies in the future or is more than a week old
    if ((lastHomeCall > now) || (lastHomeCall + minIntervalMs < now)) {
      // The timestamp is stored only on success, so a failed call is retried on the next dispatch.
      appContext.getDataRegistry().homecall(permissions).subscribe(new Task.ResultCallback()
      {
        @Override
        public final void onResult(Object value, Exception error) {
          if (error != null) {
            return;
          }
          Prefs.PrefsEditor editor = prefs.edit();
          editor.putLong("mainLatestHomeCall", now);
          editor.apply();
        }

      });
    }
  }

  @Override
  public final void onStateChangedWithView(EditorPage view, Enum state)
  {
    // StateOrdinals gives 1 or 2 for the two handled states; every other state maps to 0 and is
    // ignored.
    switch (StateOrdinals.map[state.ordinal()]) {
    case 1:
      activeEditor = view;

      return;
    case 2:
      pendingEditor = view;
    }
  }

  @Override
  public final void onStateChanged(Enum state) {
    switch (StateOrdinals.map[state.ordinal()]) {
    case 1:
      navigator.close();
    }
  }

  @Override
  public final void onEnterState(Enum state)
  {
    switch (StateOrdinals.map[state.ordinal()]) {
    case 1:
      appStartDone = true;
      dispatchTransfer();
      break;
    case 2:
      actionPending = true;
      appContext.recorder.startRecording();
      navigator.resetPreference(Environment2.create(appContext, navigator.getPreferenceCount()));
    }
  }

  @Override
  public final String getTitle()
  {
    return null;
  }

  @Override
  public final void onResult(Presenter value)
  {
    screenRef = new WeakReference(value);
  }

  @Override
  public final void onFailure()
  {
    isHidden = true;
    refreshListener.onRefresh();
  }

  /**
   * Each output char is ENCODED_CHARS[offset + i] XOR (i * DECODE_FACTOR) XOR key, cut to 16 bits;
   * offset + length must not exceed the table length of 4.
   */
  private static String decodeString(int length, int offset, char key)
  {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      chars[i] = (char) (ENCODED_CHARS[offset + i] ^ i * DECODE_FACTOR ^ key);
    }
    return new String(chars);
  }

  /**
   * The unchecked cast lets checked throwables escape undeclared; returning RuntimeException lets
   * call sites write "throw rethrow(t)" so the branch visibly ends.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  public static abstract interface RefreshListener
  {
    public abstract void onRefresh();
  }

  // Maps ordinals of the reflectively loaded state enum to switch cases
  static final class StateOrdinals
  {
    static final int[] map;

    static
    {
      try
      {
        Object[] values;
        try
        {
          values = (Object[]) ((Class) ClassLoaderHelper.callReflective(268, 7, '\000')).getMethod("values", null).invoke(null, null);
        }
        catch (Throwable t)
        {
          Throwable cause = t.getCause();
          if (cause != null) {
            throw cause;
          }
          throw t;
        }
        // Slots default to 0, so any ordinal not assigned below falls through the switches.
        map = new int[values.length];
        try {
          map[((Enum) ((Class) ClassLoaderHelper.callReflective(268, 7, '\000')).getField("aCp").get(null)).ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
          map[((Enum) ((Class) ClassLoaderHelper.callReflective(268, 7, '\000')).getField("aCr").get(null)).ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
      }
      catch (Throwable t)
      {
        throw rethrow(t);
      }
    }
  }

  final class PromptEvaluator
    implements Runnable
  {
    private HomePresenter presenter;

    private PromptEvaluator()
    {
      presenter = HomePresenter.this;
    }

    @Override
    public final void run()
    {
      boolean showPrompt = false;

      // Scoring runs only after an action set actionPending.
      if (actionPending)
      {
        SessionStats stats = (appContext.stats);
        boolean showAll = navigator.isEmpty();
        boolean hasVisibleLan = false;
        boolean hasVisibleNonLan = false;
        // Invalid or disabled presets never count; hidden ones count only when the navigator is
        // empty.
        for (PendingRequest preset : stats.appContext.model.config.items) {
          if (!preset.isValid()) {
            continue;
          }
          boolean statusOk = preset.isEnabled && preset.isValid();
          if (!statusOk) {
            continue;
          }
          if ((!showAll) && (preset.model.isHidden)) {
            continue;
          }
          if ((preset.allowsLan() && (preset.type != 100))) {
            hasVisibleLan = true;
          }
          if ((preset.model.isWifiConnected) || (preset.allowsSubnet()) || (preset.model.isBluetoothClassic) || (preset.type == 404 && preset.protocolTypes.contains(Integer.valueOf(4))))
          {
            hasVisibleNonLan = true;
          }
        }

        // Start at +50 with any visible non-LAN preset, then -300 without a visible LAN preset;
        // neither gives -300.
        int score = hasVisibleNonLan ? 50 : 0;
        if (!hasVisibleLan) {
          score -= 300;
        }
        int trapStorageScore = 0;
        for (TrapLine line : stats.appContext.getFileHelper().listeners.trapLines.byId.values()) {
          boolean hasListedTraps = (!line.example) && (line.hasPrimaryTrap()) && (line.hasSecondaryTrap());
          if (!hasListedTraps) {
            continue;
          }

          if (line.example) {
            continue;
          }

          // A valid, reviewed line adds 5; otherwise a line with more than 5 entries adds 1. The
          // entry count is the traps size, else 1 for a single trap, else 0.
          if ((TrapLine.isValidId(line.id)) && (line.reviewStatus == 2))
          {
            trapStorageScore += 5;
          } else {
            int entryCount = line.traps == null ? line.singleTrap != null ? 1 : 0 : line.traps.size();
            if (entryCount > 5)
              trapStorageScore++;
          }
        }

        // Trap score is floored at 20. Example: 50 + 20 + sessionScore must exceed 150, so
        // sessionScore must be above 80.
        score += Math.max(20, trapStorageScore) + stats.sessionScore;
        long timeSinceLastLaunch = System.currentTimeMillis() - stats.lastLaunchMs;
        // 1209600000 ms is 14 days; lastLaunchMs of 0 means never stamped. Passing resets the
        // stamp and saves it.
        if (((stats.lastLaunchMs == 0L) || (timeSinceLastLaunch > 1209600000L)) && 
          (score > 150)) {
          stats.lastLaunchMs = System.currentTimeMillis();
          stats.save();
          showPrompt = true;
        }

        if (showPrompt);
      }
    }
  }

public final class StartClick extends Action2
{
	private HomePresenter presenter;

	public StartClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final boolean isEnabled()
	{
		if (false) {
			Object holder = (presenter.appContext.getCoreObject());

			try
			{

				Class cls = (Class) ClassLoaderHelper.callReflective(186, 3, '\u918e');

				if ((Boolean)cls.getMethod("\u0640\u1d63", null).invoke(holder, null)) return false;

			}
			catch (Throwable t)
			{
				Throwable cause = t.getCause();
				if (cause != null) {
					throw rethrow(cause);
				}
				throw rethrow(t);
			}
		}

		return true;
	}
	@Override
	public final void execute(Object ref)
	{

		// Clears the flag the poll checks, so no prompt is scored until another action sets it.
		// Then invokes the pending editor recorded for state 2, unwrapping reflective failures to
		// their cause.
		presenter.actionPending = false;
		if (HomePresenter.getPendingEditor(presenter) != null) {
			EditorPage presenter = (HomePresenter.getPendingEditor(this.presenter));
			try
			{

				Class cls = (Class) ClassLoaderHelper.callReflective(209, 4, '\u1ff7');

				cls.getMethod("\u1da8", null).invoke(presenter, null);

			}
			catch (Throwable t)
			{
				Throwable cause = t.getCause();
				if (cause != null) {
					throw rethrow(cause);
				}
				throw rethrow(t);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

public final class TrackListClick extends Action2
{
	private HomePresenter presenter;

	public TrackListClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final void execute(Object ref)
	{

		// Opens the track tabs screen, expecting a result under request code 0.
		presenter.navigator.startPreferenceForResult(TrackTabsPresenter.createArgs(presenter.appContext), 0);
	}
}

public final class SessionListClick extends Action2
{
	private HomePresenter presenter;

	public SessionListClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final void execute(Object ref)
	{

		// Sets the flag that lets the next scheduled poll score the prompt.
		presenter.actionPending = true;
		presenter.navigator.showTime(ImportTask.currentItem(presenter.appContext));
	}
}

public final class UpgradeClick extends Action2
{
	private HomePresenter presenter;

	public UpgradeClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final boolean isVisible()
	{

		// Visible only while the navigator is inactive; $7 covers the active case.
		return !false && !presenter.navigator.isActive();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.clearErrors();
	}
}

public final class RecommendedClick extends Action2
{
	private HomePresenter presenter;

	public RecommendedClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final boolean isVisible()
	{

		// Visible only while the navigator is active; $6 covers the inactive case.
		return !false && presenter.navigator.isActive();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.clearErrors();
	}
}

public final class ImportClick extends CheckableItem2
{
	private HomePresenter presenter;

	public ImportClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final void execute(Object ref)
	{

		// Same screen dispatchTransfer opens for a pending import task.
		presenter.navigator.showColor(ImportManager.createBundle(presenter.appContext));
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
}

public final class SettingsClick extends CheckableItem2
{
	private HomePresenter presenter;

	public SettingsClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.startPreference(ShareTask.extractState(presenter.appContext));
	}
}

public final class AboutClick extends CheckableItem2
{
	private HomePresenter presenter;

	public AboutClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.actionPending = true;
		presenter.navigator.finish();
	}
}

public final class BackupClick extends CheckableItem2
{
	private HomePresenter presenter;

	public BackupClick()
	{

		this.presenter = HomePresenter.this;
	}
	@Override
	public final void execute(Object ref)
	{

		presenter.navigator.openMap(presenter.appContext.createEmptyBundleHolder());
	}
	@Override
	public final boolean isVisible()
	{

		// Shown only after app start completes and the navigator reports ready.
		return presenter.appStartDone && presenter.navigator.isReady();
	}
}
}
