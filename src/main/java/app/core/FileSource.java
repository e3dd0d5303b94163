/*
 * Contract for a named file source that reports its load state, restores from arguments, can be
 * refreshed, and tells listeners about loaded files or errors.
 */
package app.core;

public interface FileSource
{
    interface Listener
	{
        void onError(Downloadable node);
        void onFileLoaded(FileSource source, CacheSource file);
    }

    String getName();
    boolean isLoaded();

    void addListener(Listener listener);

    void restoreState(KeyValueStore arguments);
    void refresh();
}
