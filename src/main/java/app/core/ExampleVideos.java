package app.core;

import java.io.File;
import java.util.List;

/**
 * The videos of the example sessions that are in the app's storage.
 */
public final class ExampleVideos {
    private ExampleVideos() {
    }

    /**
     * The example video with this file name, or null when it is not there.
     */
    public static File find(List<File> videos, String name) {
        if (videos == null || name == null) {
            return null;
        }
        for (File video : videos) {
            if (name.equals(video.getName())) {
                return video;
            }
        }
        return null;
    }
}
