// Stand-in for Google Drive (com.google.android.gms.drive.DriveResourceClient), which no registry
// serves: metadata and contents of the files of the stand-in Drive folder (see Drive). Tasks are
// complete when returned; an open file's callback is told its contents before openFile returns.
package com.google.android.gms.drive;

import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DriveResourceClient {
    private final File folder;

    DriveResourceClient(File folder) {
        this.folder = folder;
    }

    private File resolve(DriveFile file) throws IOException {
        File target = new File(this.folder, file.getDriveId().path);
        String root = this.folder.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(root) || !target.isFile()) {
            throw new FileNotFoundException("No such Drive file: " + file.getDriveId().path);
        }
        return target;
    }

    public Task<Metadata> getMetadata(DriveFile file) {
        try {
            File target = resolve(file);
            return Tasks.forResult(new Metadata(target.getName(), target.length()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<ListenerToken> openFile(DriveFile file, int openMode, OpenFileCallback callback) {
        ListenerToken token = new ListenerToken() {
        };
        try {
            File target = resolve(file);
            callback.onProgress(target.length(), target.length());
            callback.onContents(new DriveContents(target));
        } catch (IOException e) {
            callback.onError(e);
        }
        return Tasks.forResult(token);
    }

    public Task<Boolean> cancelOpenFileCallback(ListenerToken token) {
        return Tasks.forResult(true);
    }

    public Task<Void> discardContents(DriveContents contents) {
        contents.discard();
        return Tasks.forResult(null);
    }
}
