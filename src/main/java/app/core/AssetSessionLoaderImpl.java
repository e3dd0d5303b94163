package app.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the example sessions and tracks from the app's assets.
 */
public final class AssetSessionLoaderImpl extends AssetSessionLoader {
    private final Context context;

    public AssetSessionLoaderImpl(Context context, AppContext appContext) {
        super(appContext);
        this.context = context;
    }

    /**
     * The asset at the path, or null when it cannot be opened.
     */
    @Override
    public InputStream openAsset(String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }
}
