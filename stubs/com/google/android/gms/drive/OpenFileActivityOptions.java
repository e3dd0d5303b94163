// Stand-in for Google Drive (com.google.android.gms.drive.OpenFileActivityOptions), which no
// registry serves: what the stand-in file picker is asked for (see Drive).
package com.google.android.gms.drive;

public final class OpenFileActivityOptions {
    /**
     * The picked file's DriveId in the picker's result intent.
     */
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    final String activityTitle;

    private OpenFileActivityOptions(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public static final class Builder {
        private String activityTitle;

        public Builder setActivityTitle(String title) {
            this.activityTitle = title;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(this.activityTitle);
        }
    }
}
