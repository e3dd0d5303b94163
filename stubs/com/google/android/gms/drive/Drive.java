// Stand-in for Google Drive (com.google.android.gms.drive.Drive), which no registry serves. The
// stand-in Drive is a folder on this machine: the system property "gms.drive.folder" points at it
// (else the app's files folder, subfolder "drive"); a file's DriveId is its path in that folder.
// The file picker is an activity request (action OPEN_FILE) whose answer carries the picked
// DriveId under OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    static File folder(Context context) {
        String path = System.getProperty("gms.drive.folder");
        return path != null ? new File(path) : new File(context.getFilesDir(), "drive");
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context, folder(context));
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(folder(context));
    }
}
