/*
 * Gives the screen resolution from the connectivity monitor, as the ScreenInfo or as a string;
 * each call first runs ensureInitialized, and onInit does nothing.
 */
package app.core;

public final class ResolutionHelper extends InitializableBase {

     ResolutionHelper(HostContext context) {
        super(context);
    }
    @Override
    protected final void onInit() {
    }
    public final ScreenInfo getResolution() {
        ensureInitialized();
        ScreenInfo screenInfo = getConnectivityMonitor().getScreenInfo();
        return screenInfo;
    }


    public final String getResolutionString() {
        ensureInitialized();
        ScreenInfo screenInfo = getResolution();
        // Width 1920 and height 1080 give "1920x1080".
        return (new StringBuilder(23)).append(screenInfo.screenWidth).append("x").append(screenInfo.screenHeight).toString();
    }
}
