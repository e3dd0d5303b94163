package app.core;

import java.io.IOException;
import java.util.List;

/**
 * One import format at work: it is given the picked files, says whether they are enough, and
 * then writes them into the import directory. TaskWrapper runs it on the import worker: open,
 * process, close, then getState tells what the import produced.
 */
public interface FormatTask {
    /**
     * How the picked files fit the format: none of its files, some but more must or can be added,
     * all that it needs, or files that it does not take.
     */
    enum Presence {
        NonePresent,
        MoreMustBeAdded,
        MoreCanBeAdded,
        AllPresent,
        ExtraFilesPresent,
    }

    /**
     * What an import produced.
     */
    enum State {
        Empty,
        HasSession,
        TrackId,
        VehicleProfile,
        VideoOnly,
        Backup,
    }

    /**
     * Adds to output (when not null) the files that the format does not take.
     */
    Presence checkFiles(List<Downloadable> output);

    void addFile(Downloadable file);

    /**
     * False when the import cannot start; close is called either way.
     */
    boolean open();

    void process() throws IOException;

    void close();

    void cancel();

    float getProgress();

    State getState();
}
