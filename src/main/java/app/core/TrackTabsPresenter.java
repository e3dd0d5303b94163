/*
 * Presenter for a three-tab track screen whose tabs are MyTracks, Library and Nearby. restoreState
 * reads the arguments and any saved state, and opens the recording session when a path is given.
 * resume registers the presenter for permission callbacks, updates the current tab's controller,
 * starts a location fix if needed and asks for location permission once; pause removes the
 * registration. A location result arrives through the callback in loadLocation, which stores the
 * coordinates, clears the loading flag and updates the active tab. The two nested action classes
 * work through the same presenter fields, and the static counters tickSeed and tickCount are
 * rewritten as a side effect by many methods.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public final class TrackTabsPresenter extends Presenter implements PermissionRequest.PermissionCallback {
    /**
     * Key table filled by the static initializer; decodeString clones it on each call, so the
     * cipher works on a copy.
     */
    private static int[] keys;
    /**
     * Set just before the location permission request in resume and kept across recreation by
     * saveState and restoreState, so the request is made only once.
     */
    private boolean permissionsRequested;
    /**
     * Read from the arguments; when true, NewTrackAction hands the new trap's id back to the
     * caller instead of opening the editor.
     */
    public boolean doSelect;
    /**
     * Handle of the latest location subscription; loadLocation cancels it before replacing it, and
     * destroy cancels it.
     */
    private CancelHandle2 loadTask;

    /**
     * Comes from the arguments; when non-null, restoreState opens the session and NewTrackAction
     * passes it on to the editor arguments.
     */
    String sessionPath;
    public List<TrackTabsPresenter.Tab> tabs;
    /**
     * A lookup that finds no controller returns null; setTabActive then does nothing, and
     * RefreshTabAction.isEnabled treats the tab as not empty.
     */
    WeakHashMap<TrackTabsPresenter.Tab, BaseItem> tabControllers;
    RecordingSession session;
    /**
     * Starts as NaN and is replaced only by a valid fix or by a value from restored state.
     */
    double latitude;
    double longitude;
    /**
     * True while a location fix is pending; RefreshTabAction.isEnabled disables the Nearby refresh
     * while it is set.
     */
    boolean loading;
    /**
     * Its getTabIndex result indexes the tabs list, so it must be in 0..2.
     */
    public final TrackTabsPresenter.TabSelector tabSelector;
    public final AppContext app;
    final HomeNavigator view;
    // Counters driving the branch selection below; tickSeed stays odd and tickCount even.
    static int tickCount = 0;
    static int tickSeed = 1;

    /**
     * Builds arguments that hold only doSelect, chosen by the parity of tickSeed + 27; for
     * example, tickSeed 1 gives 28, which is even, so doSelect is false and tickCount becomes 28.
     */
    public static KeyValueStore createArgs(AppContext appContext) {
        int localTickSeed = tickSeed + 27;
        tickCount = localTickSeed % 128;
        int flag = localTickSeed % 2 != 0 ? 1 : 0;
        KeyValueStore bundle = appContext.createEmptyBundleHolder();
        switch (flag) {
            case 1:
                bundle.putBoolean("doSelect", true);
                break;
            default:
                bundle.putBoolean("doSelect", false);
                break;
        }
        return bundle;
    }

    /**
     * Both switch branches put the same entries, so the bundle does not depend on the counters:
     * doSelect true plus the session path and coordinates, under the keys that restoreState reads.
     */
    public static KeyValueStore createSelectionBundle(AppContext appContext, String sessionPath, double latitude, double longitude) {
        try {
            int localTickSeed = tickSeed + 7;
            int i = localTickSeed % 128;
            tickCount = i;
            int i2 = localTickSeed % 2;
            i = i2 != 0 ? 16 : 32;
            KeyValueStore bundle = null;
            switch (i) {
                case 32:
                    bundle = appContext.createEmptyBundleHolder();
                    bundle.putBoolean("doSelect", true);
                    bundle.putString("sessionPath", sessionPath);
                    bundle.putDouble("latitude", latitude);
                    bundle.putDouble("longitude", longitude);
                    break;
                default:
                    bundle = appContext.createEmptyBundleHolder();
                    bundle.putBoolean("doSelect", true);
                    bundle.putString("sessionPath", sessionPath);
                    bundle.putDouble("latitude", latitude);
                    bundle.putDouble("longitude", longitude);
                    break;
            }
            int tickSeedTmp2 = tickSeed;
            tickCount = (tickSeedTmp2 + 47) % 128;

            return bundle;
        } catch (Exception e) {
            throw e;
        }
    }

    // Decodes an obfuscated string using the key table.
    private static String decodeString(int count, int[] arr) {
        // Reads the input two ints at a time, splits them into four 16-bit chars, runs them
        // through BlockCipher2 with the cloned keys and writes them to position i2 * 2; arr must
        // have an even length, and count cannot exceed twice its length.
        try {
            int i11 = tickSeed;
            tickCount = (i11 + 11) % 128;
            char[] tmpArr;
            char[] arr2;
            int[] arr3;
            int i2;
            if ((i11 + 11) % 2 != 0) {
                tmpArr = new char[5];
                arr2 = new char[(arr.length >> 1)];
                arr3 = keys.clone();
                i2 = 0;
            } else {
                tmpArr = new char[4];
                arr2 = new char[(arr.length << 1)];
                arr3 = keys.clone();
                i2 = 0;
            }

            // State 48 means another pair of ints remains and state 11 means the output is built.
            boolean b1 = i2 < arr.length;
            int i = b1 ? 48 : 11;

            while (true) {
                switch (i) {
                    case 48:
                        // The high half of each int comes first, then the low half.
                        tmpArr[0] = (char) (arr[i2] >> 16);
                        tmpArr[1] = (char) arr[i2];
                        tmpArr[2] = (char) (arr[(i2 + 1)] >> 16);
                        tmpArr[3] = (char) (arr[(i2 + 1)]);
                        BlockCipher2.process(tmpArr, arr3, false);
                        arr2[(i2 << 1)] = tmpArr[0];
                        arr2[((i2 << 1) + 1)] = tmpArr[1];
                        arr2[((i2 << 1) + 2)] = tmpArr[2];
                        arr2[((i2 << 1) + 3)] = tmpArr[3];
                        // Moving two ints forward produces four chars, which keeps the output
                        // offset at i2 * 2.
                        i2 += 2;
                        boolean b2 = i2 < arr.length;
                        i = b2 ? 48 : 11;
                        continue;
                    default:
                        // Only the first count chars are kept; for example, six ints decode to
                        // twelve chars and resume keeps ten.
                        String str = new String(arr2, 0, count);
                        int tickSeedTmp = tickSeed;
                        tickCount = (tickSeedTmp + 7) % 128;
                        if ((tickSeedTmp + 7) % 2 != 0) {
                            int length = ((Object[]) null).length;
                        }
                        return str;
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }


    public TrackTabsPresenter(AppContext appContext, HomeNavigator preferenceHost, TrackTabsPresenter.TabSelector tabSelector) {
        // Stores the host navigator that the actions use to return a result, close the screen or
        // open the editor.
        this.app = appContext;
        this.view = preferenceHost;
        this.loading = false;
        this.tabControllers = new WeakHashMap<TrackTabsPresenter.Tab, BaseItem>();
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.tabSelector = tabSelector;
        // The fixed order here makes tab index 0 MyTracks, 1 Library and 2 Nearby.
        this.tabs = new ArrayList<>();
        tabs.add(TrackTabsPresenter.Tab.MyTracks);
        tabs.add(TrackTabsPresenter.Tab.Library);
        tabs.add(TrackTabsPresenter.Tab.Nearby);
    }

    @Override
    public final AppContext getSessionInfo() {
        try {
            int i = tickCount + 115;
            tickSeed = i % 128;
            int i2 = i % 2;
            int i3 = i2 == 0 ? 66 : 23;
            switch (i3) {
                case 23:
                    // Returns the context given to the constructor.
                    return app;
                default:
                    AppContext localApp = app;
                    int iTmp = 80 / 0;
                    return localApp;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        try {
            int i2 = tickCount + 45;
            tickSeed = i2 % 128;
            int i3 = i2 % 2;
            int iTmp2 = i3 == 0 ? 1 : 0;
            HomeNavigator localFragment = null;
            switch (iTmp2) {
                case 1:
                    // Returns the navigator given to the constructor.
                    localFragment = view;
                    int iTmp = 72 / 0;
                    break;
                default:
                    localFragment = view;
            }
            return localFragment;
        } catch (Throwable t) {
            throw t;
        }
    }

    @Override
    public final boolean restoreState(KeyValueStore bundle, KeyValueStore savedInstanceState) {
        // Returns true when a state source was available, meaning saved state or the argument
        // bundle as a fallback, and false otherwise.
        boolean flag = false;
        int i = tickCount + 105;
        tickSeed = i % 128;
        if (i % 2 != 0) {
            // Both parity branches read the same two argument keys and open the session the same
            // way.
            sessionPath = bundle.getString("sessionPath");
            doSelect = bundle.getBoolean("doSelect", false);
            if (sessionPath != null) {
                session = app.getFileHelper().helper.openSession(sessionPath);
            }
        } else {
            sessionPath = bundle.getString("sessionPath");
            doSelect = bundle.getBoolean("doSelect", false);
            if (sessionPath != null) {
                session = app.getFileHelper().helper.openSession(sessionPath);
            }
        }

        if (savedInstanceState != null) {
            int iTmp = tickCount + 1;
            tickSeed = iTmp % 128;
            if (iTmp % 2 == 0) {
                int iZero = 90 / 0;
            }
        } else {
            int iTmp2 = tickSeed + 5;
            tickCount = iTmp2 % 128;
            // With no saved state, the arguments stand in for it, so coordinates from
            // createSelectionBundle seed the first launch while saved values win after recreation.
            savedInstanceState = bundle;
        }
        boolean flag2 = savedInstanceState != null;

        if (savedInstanceState != null) {
            latitude = savedInstanceState.getDouble("latitude", Double.NaN);
            longitude = savedInstanceState.getDouble("longitude", Double.NaN);
            // Missing entries default to NaN and false, which matches a fresh presenter.
            permissionsRequested = savedInstanceState.getBoolean("permissionsRequested", false);
        } else {
            int iTmp3 = tickCount + 11;
            tickSeed = iTmp3 % 128;
        }

        boolean flag3 = false;
        // Maps flag2 to the result: case 1 returns true, and any other value returns the initial
        // false.
        switch (flag2 ? 1 : 0) {
            default:
                flag3 = flag;
                break;

            case 1:
                flag3 = true;
        }
        return flag3;
    }

    @Override
    public final void resume() {
        int i0 = tickSeed + 123;
        tickCount = i0 % 128;
        // Reports a screen name built from ten of the twelve chars that decodeString produces from
        // six ints.
        app.getNetworkClient().sendScreen(decodeString(10, new int[]{-575441662, -2142675735, 1118519424, 135744122, -1124067312, 918051415}).intern());
        // Registering makes onResolved receive permission results, and pause removes the entry to
        // keep the registration balanced.
        app.getTimerProvider().callbacks.add(this);
        setTabActive(false);
        // Without forcing, this fetches a fix only when the stored coordinates are not valid.
        loadLocation(false);
        boolean flag = !permissionsRequested;
        int i;
        // Both values of the inner switch reach its default, so the permission is requested
        // whenever it has not been requested before.
        switch (flag ? 1 : 0) {
            case 1:
                i = tickCount;
                tickSeed = (i + 29) % 128;
                i = (i + 29) % 2;
                boolean flag2 = i != 0 ? true : false;
                switch (flag2 ? 68 : 10) {
                    default:
                        // The flag is set before the request so that a later resume does not ask
                        // again.
                        permissionsRequested = true;
                        app.getTimerProvider().requestAll(view, PermissionRequest.Permission.Location);
                }
        }
    }

    @Override
    public final void pause() {
        int zhi = tickSeed + 51;
        tickCount = zhi % 128;
        // Undoes the add in resume.
        this.app.getTimerProvider().callbacks.remove(this);
        int i2 = tickCount + 123;
        tickSeed = i2 % 128;
        boolean flag2 = i2 % 2 == 0 ? true : false;
        switch (flag2 ? 1 : 0) {
            case 1:
                ((TrackTabsPresenter) null).hashCode();
                break;
            default:
                break;
        }
    }

    @Override
    public final void destroy() {
        int i = tickSeed;
        int i3 = i + 121;
        tickCount = i3 % 128;

        if (i3 % 2 != 0) {
            // Saves the trap line store on teardown, then cancels any pending location
            // subscription; with no subscription the method returns early.
            this.app.getFileHelper().listeners.save();
            int length = ((Object[]) null).length;
            if (this.loadTask == null) {
                return;
            }
        } else {
            this.app.getFileHelper().listeners.save();
            if (this.loadTask == null) {
                return;
            }
        }

        int i2 = tickSeed;
        tickCount = (i2 + 33) % 128;
        boolean flag = (i2 + 33) % 2 != 0;
        switch (flag ? 89 : 24) {
            case 24:
                this.loadTask.cancel();
                return;
            default:
                this.loadTask.cancel();
                ((TrackTabsPresenter) null).hashCode();
        }
    }

    @Override
    public final KeyValueStore saveState() {
        int i3 = tickSeed + 71;
        tickCount = i3 % 128;
        boolean i4 = i3 % 2 != 0 ? true : false;
        KeyValueStore localBundle = app.createEmptyBundleHolder();
        switch (i4 ? 1 : 0) {
            default:
                localBundle.putDouble("latitude", latitude);
                localBundle.putDouble("longitude", longitude);
                localBundle.putBoolean("permissionsRequested", permissionsRequested);
                int iTmp = 15 / 0;
                break;

            case 0:
                localBundle.putDouble("latitude", latitude);
                localBundle.putDouble("longitude", longitude);
                localBundle.putBoolean("permissionsRequested", permissionsRequested);
        }

        int i2 = tickSeed;
        tickCount = (i2 + 35) % 128;
        if ((i2 + 35) % 2 != 0) {
            ((TrackTabsPresenter) null).hashCode();
        }

        return localBundle;
    }


    /**
     * Skips the work when the coordinates are valid and forceCurrent is false; otherwise it marks
     * loading, cancels the previous subscription and subscribes to a new fix.
     */
    final void loadLocation(boolean forceCurrent) {
        boolean flag;
        int i = tickSeed + 63;
        tickCount = i % 128;
        if (i % 2 != 0) {
            flag = ScaledCoordinate.isValid(latitude, longitude);
            ((TrackTabsPresenter) null).hashCode();
        } else {
            flag = ScaledCoordinate.isValid(latitude, longitude);
        }

        // A valid position is only refreshed when forced.
        if (flag) {
            int i2 = tickSeed;
            int i3 = i2 + 117;
            tickCount = i3 % 128;
            if (i3 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            if (!forceCurrent) {
                return;
            }
        }

        loading = true;
        if (loadTask != null) {
            // Cancelling first leaves loadTask holding only the newest subscription.
            loadTask.cancel();
        }

        TrackTabsPresenter presenter = this;
        // The error argument is not inspected; a null or invalid fix keeps the old coordinates but
        // still clears loading and calls setTabActive with the captured forceCurrent.
        loadTask = app.getSensorHub().getFix().subscribe(new Task.ResultCallback() {
            @Override
            public final void onResult(Object result, Exception error) {
                LocationSource.Fix fix = (LocationSource.Fix) result;
                if (fix != null && fix.valid) {
                    presenter.latitude = fix.latitude;
                    presenter.longitude = fix.longitude;
                }

                presenter.loading = false;
                presenter.setTabActive(forceCurrent);
            }
        });
    }


    /**
     * Looks up the tab at the selector's index, then that tab's controller, and passes param to
     * setLoading; a tab with no controller is left alone, and an index outside 0..2 throws from
     * List.get.
     */
    public final void setTabActive(boolean param) {
        int i2 = tickSeed;
        tickCount = (i2 + 61) % 128;
        int i = (i2 + 61) % 2;
        TrackTabsPresenter.Tab presenterTab = tabs.get(tabSelector.getTabIndex());
        TrackTabsPresenter.Tab localTab = presenterTab;
        BaseItem presenterItem = tabControllers.get(localTab);
        boolean localBaseController = (presenterItem != null) ? true : false;


        switch (localBaseController ? 91 : 47) {
            case 91:
                int tmpCount = tickCount;
                tickSeed = (tmpCount + 39) % 128;
                BaseItem localBaseController2 = presenterItem;
                localBaseController2.setLoading(param);

            default:
        }
    }

    public static long readLibraryId(KeyValueStore bundle) {
        try {
            int i3 = tickCount;
            tickSeed = (i3 + 39) % 128;

            // Reads the id that NewTrackAction stores when doSelect is true.
            long libId = bundle.getLong("libraryId");
            i3 = tickSeed;
            tickCount = (i3 + 11) % 128;

            return libId;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public final void onResolved() {
        int iTmp2 = tickCount + 13;
        tickSeed = iTmp2 % 128;
        boolean iTmp = iTmp2 % 2 == 0;
        switch (iTmp ? 0 : 1) {
            default:
                setTabActive(false);
                loadLocation(false);
                break;
            case 1:
                setTabActive(false);
                loadLocation(false);
        }


        int i2 = tickSeed + 115;
        tickCount = i2 % 128;
    }

    /** The track list's "new track" menu item. */
    public final CheckableItem2 newTrackAction() {
        // Each call builds a new action bound to this presenter.
        return new NewTrackAction(this);
    }

    /** The track list's "refresh" menu item. */
    public final CheckableItem2 refreshAction() {
        return new RefreshTabAction(this);
    }

/**
 * Creates a trap line and saves the store at once, so the new entry is persisted before any
 * navigation.
 */
public static final class NewTrackAction extends CheckableItem2 {
   private TrackTabsPresenter presenter;

   public NewTrackAction(TrackTabsPresenter presenter) {
      this.presenter = presenter;
   }

   @Override
   public final void execute(Object data) {
      TrapLine trap = TrapLineFactory.create(this.presenter.app.getFileHelper().listeners, null);
      this.presenter.app.getFileHelper().listeners.add(trap);
      this.presenter.app.getFileHelper().listeners.save();
      // In selection mode the caller gets the id back under libraryId, which readLibraryId reads,
      // and the screen closes; otherwise the editor opens for that trap.
      if (this.presenter.doSelect) {
         KeyValueStore bundle = this.presenter.app.createEmptyBundleHolder();
         bundle.putLong("libraryId", trap.id);
         this.presenter.view.save(bundle);
         this.presenter.view.close();
      } else {
         // Builds editor arguments that name the new trap by id and carry the current session
         // path.
         KeyValueStore args = TrapEditorPresenter.buildArgs(this.presenter.app, TrackSelection.ofId(trap.id), this.presenter.sessionPath, false, true);
         this.presenter.view.validatePreference(args);
      }

   }
}

/**
 * Refreshes the current tab by setting its loading state to true; on Nearby it also forces a new
 * fix, whose callback calls setTabActive(true) again.
 */
public static final class RefreshTabAction extends CheckableItem2 {
   private TrackTabsPresenter presenter;

   public RefreshTabAction(TrackTabsPresenter presenter) {
      this.presenter = presenter;
   }

   @Override
   public final void execute(Object data) {
      TrackTabsPresenter.Tab tab = this.presenter.tabs.get(this.presenter.tabSelector.getTabIndex());
      this.presenter.setTabActive(true);
      if (tab == TrackTabsPresenter.Tab.Nearby) {
         this.presenter.loadLocation(true);
      }

   }

   @Override
   public final boolean isEnabled() {
      boolean whenEnabled = false;
      TrackTabsPresenter.Tab tab = this.presenter.tabs.get(this.presenter.tabSelector.getTabIndex());
      BaseItem controller = this.presenter.tabControllers.get(tab);
      boolean isEmpty = controller != null ? controller.isEmpty() : false;
      if(tab == TrackTabsPresenter.Tab.Library && !isEmpty && this.presenter.app.getAccountSettings().loggedIn
              || tab == TrackTabsPresenter.Tab.Nearby && !isEmpty && !this.presenter.loading) {
         whenEnabled = true;
      } else {
         whenEnabled = false;
      }

      return whenEnabled;
   }
}

    /**
     * Implemented by the host; getTabIndex must return a valid index into the presenter's tabs
     * list.
     */
    public interface TabSelector {
        void reload();

        int getTabIndex();
    }

    /**
     * Tabs in the order the constructor adds them to the list.
     */
    public enum Tab {
        MyTracks,
        Library,
        Nearby;

    }


    static {
        // Read only by decodeString, through a fresh clone on each call.
        keys = new int[]{-205334293, -1817670139, -1900594663, 600017629, 2137505902, -2031013215, -504684364, 229885272, -1078495497, -523958726, -1946747115, -1602026615, -831386932, -820787046, 939815938, 2019814666, -114378342, 1615935185};

    }
}
