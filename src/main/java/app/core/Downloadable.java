/*
 * Contract for a downloadable item with progress, a title, a URL, a target file, start and cancel,
 * and installation.
 */
package app.core;

import java.io.File;

public interface Downloadable {
    float getProgress();

    String getTitle();

    String getUrl();

    void cancel();

    File getFile();

    void install(File file) throws Exception;

    boolean isComplete();

    void start();
}
