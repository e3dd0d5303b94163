// Stand-in for Google Drive (com.google.android.gms.drive.DriveClient), which no registry serves:
// makes the request to the file picker of the stand-in Drive (see Drive).
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public final class DriveClient {
    public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.OPEN_FILE";
    public static final String EXTRA_FOLDER = "folder";
    public static final String EXTRA_TITLE = "title";

    private final Context context;
    private final File folder;

    DriveClient(Context context, File folder) {
        this.context = context;
        this.folder = folder;
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent intent = new Intent(ACTION_OPEN_FILE);
        intent.setPackage(this.context.getPackageName());
        intent.putExtra(EXTRA_FOLDER, this.folder.getAbsolutePath());
        intent.putExtra(EXTRA_TITLE, options.activityTitle);
        PendingIntent pending = PendingIntent.getActivity(this.context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(pending.getIntentSender());
    }
}
