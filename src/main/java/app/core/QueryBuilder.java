package app.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one row of a session's video list (VideoSessionPresenter, shown by FileRow). kind 2
 * is a group row: the aggregate of the session's linked videos (isGroup) or one storage location
 * (folder); kind 0 is a video file of a group; kind 1 is the placeholder of an empty group.
 */
public final class QueryBuilder {
    public final int kind;
    public boolean isGroup;
    public FileStore folder;
    public boolean expanded;
    public List<QueryBuilder> children;
    public WeakReference<QueryBuilder> parent;
    public CacheSource file;
    public ProgramItem record;
    /** The file's state from the thumbnail cache, null until loaded. */
    public ViewportState viewport;
    /** The download of the file, null when there is none. */
    public DownloadTask transfer;
    public String taskId;

    public QueryBuilder(int kind) {
        this.kind = kind;
        this.children = new ArrayList<>();
    }

    public final void applyChange(ViewportState viewport) {
        this.viewport = viewport;
    }

    public final void setTask(DownloadTask task) {
        this.transfer = task;
        this.taskId = task != null ? task.id : null;
    }

    /** The id that the camera wrote into the video file (its udta uuid), or null. */
    public final String getSourceId() {
        return record != null ? record.garminUuid : null;
    }

    /** The children of this group that show the record. */
    public final List<QueryBuilder> childrenFor(ProgramItem record) {
        List<QueryBuilder> list = new ArrayList<>();
        for (QueryBuilder child : children) {
            if (child.record == record) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * The camera session of the row: the one that recorded its video, or for a camera's storage
     * location the camera itself; null when there is none.
     */
    public final ApiSession getApiSession(AppContext app, RecordingSession session) {
        if (record != null && record.cameraUid != null) {
            return app.getLogSessionManager().getSession(record.cameraUid);
        }
        return folder instanceof StorageLocation ? ((StorageLocation) folder).dataSource : null;
    }
}
