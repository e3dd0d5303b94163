/*
 * Copies bundled example sessions to storage and parses bundled example tracks, reading every
 * asset through openAsset, which a subclass supplies. copySessionAssets writes each listed asset
 * into the examples directory of the primary storage and keeps the asset's relative path there.
 * loadTracks parses each listed track file into a TrapLine marked as an example. Both walk fixed
 * path lists and treat a null stream as a missing file, and one failing asset never stops the
 * rest.
 */
package app.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class AssetSessionLoader {
    private static final String TAG = AssetSessionLoader.class.getSimpleName();
    private final AppContext environment;
    /**
     * Each entry is both the name passed to openAsset and the relative target path, so
     * session_example_2/session.json is written to the same relative path under the examples
     * directory.
     */
    private static final String[] sessionAssetPaths = new String[]{"session_example_1/channel_1_1_0_1_1", "session_example_1/channel_1_1_0_2_1", "session_example_1/channel_1_1_0_3_1", "session_example_1/channel_1_1_0_4_0", "session_example_1/channel_1_1_0_5_0", "session_example_1/channel_1_1_0_6_0", "session_example_1/session.json", "session_example_1/sessionfragment.json", "session_example_2/channel_1_1_0_1_1", "session_example_2/channel_1_1_0_2_1", "session_example_2/channel_1_1_0_3_1", "session_example_2/channel_1_1_0_4_0", "session_example_2/channel_1_1_0_5_0", "session_example_2/channel_1_1_0_6_0", "session_example_2/channel_5_2_4_1_1", "session_example_2/channel_5_2_4_2_1", "session_example_2/channel_5_2_4_4_0", "session_example_2/channel_5_2_10024_1_1", "session_example_2/channel_5_2_10024_2_1", "session_example_2/channel_5_2_10024_10024_0", "session_example_2/channel_5_2_10027_1_1", "session_example_2/channel_5_2_10027_2_1", "session_example_2/channel_5_2_10027_10027_0", "session_example_2/channel_5_2_10071_1_1", "session_example_2/channel_5_2_10071_2_1", "session_example_2/channel_5_2_10071_10071_0", "session_example_2/session.json", "session_example_2/sessionfragment.json"};
    private static final String[] trackAssetPaths = new String[]{"session_example_1/track.json", "session_example_2/track.json"};

    public AssetSessionLoader(AppContext environment) {
        this.environment = environment;
    }

    /**
     * Returns false only when the examples directory is null, cannot be created or lacks the free
     * space; otherwise it returns true, even if some assets failed to copy.
     */
    public final boolean copySessionAssets() {
        File cacheDir = this.environment.findPrimaryStorageDir().getExamplesDir();
        // copying requires at least 50 MiB of free space
        if(cacheDir != null && (cacheDir.isDirectory() || cacheDir.mkdir()) && cacheDir.getFreeSpace() >= 52428800L) {
            String[] paths = sessionAssetPaths;
            int count = paths.length;

            for(int i = 0; i < count; ++i) {
                String assetPath = paths[i];
                File targetPath = new File(cacheDir, assetPath);
                // Files that already exist are skipped, so repeated calls copy only what is
                // missing; folders such as session_example_1 are created on demand.
                if(!targetPath.exists() && (targetPath.getParentFile().isDirectory() || targetPath.getParentFile().mkdirs())) {
                    InputStream stream = null;
                    OutputStream outputStream = null;

                    try {
                        targetPath.getAbsolutePath();
                        stream = this.openAsset(assetPath);
                        if(stream == null) {
                            throw new IOException("file not found \'" + assetPath + "\'");
                        }

                        outputStream = null;

                        try {
                            // The output is closed in this inner finally, before the input is
                            // closed in the outer one; an IOException thrown by that close also
                            // reaches the catch below.
                            outputStream = new BufferedOutputStream(new FileOutputStream(targetPath), 262143);
                            FileCopier.copy(stream, outputStream);
                        } finally {
                            if(outputStream != null) {
                                outputStream.close();
                            }

                        }
                    } catch (IOException ioException) {
                        // a failed asset is skipped and copying goes on with the next one
                        Throwable error = ioException;
                        if(error != null) {
                            StringWriter writer = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(writer);
                            error.printStackTrace(printWriter);
                            printWriter.flush();
                        }
                    } finally {
                        // A failure while closing the input is ignored so the loop goes on with
                        // the next asset.
                        if(stream != null) {
                            try {
                                stream.close();
                            } catch (IOException closeException) {
                            }
                        }

                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the tracks that parsed to a non-null TrapLine, in list order; missing or unreadable
     * assets are left out, so the list may be empty but is never null.
     */
    public final List<TrapLine> loadTracks() {
        ArrayList tracks = new ArrayList();
        String[] paths = trackAssetPaths;
        int count = paths.length;

        for(int i = 0; i < count; ++i) {
            String assetPath = paths[i];
            InputStream stream = null;

            try {
                stream = this.openAsset(assetPath);
                if(stream == null) {
                    throw new IOException("file not found \'" + assetPath + "\'");
                }

                TrapLine track = this.environment.getFileHelper().createResult().readFromStream(stream, TrapLine.class);
                if(track != null) {
                    // Only tracks loaded by this method get example set to true.
                    track.example = true;
                    tracks.add(track);
                }
            } catch (IOException ioException) {
                Throwable error = ioException;
                if(error != null) {
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    error.printStackTrace(printWriter);
                    printWriter.flush();
                }
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException closeException) {
                    }
                }

            }
        }

        return tracks;
    }

    /**
     * Both loaders treat a null return as a missing file and close any stream they receive.
     */
    public abstract InputStream openAsset(String path);
}
