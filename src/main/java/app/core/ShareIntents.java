package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one send intent per app that can receive a shared file (used below API 28).
 */
public final class ShareIntents {
    private ShareIntents() {
    }

    /**
     * One copy of the send intent per receiving app, carrying the file, its type, subject and text;
     * null when no app can receive it.
     */
    public static List<Intent> buildTargets(Context context, Intent intent, String title, String mimeType, Uri fileUri,
                                            String subject, String type, String message) {
        Intent probe = new Intent(intent);
        probe.setType(mimeType);
        List<ResolveInfo> receivers = context.getPackageManager().queryIntentActivities(probe, 0);
        if (receivers == null || receivers.isEmpty()) {
            return null;
        }
        List<Intent> targets = new ArrayList<Intent>();
        for (ResolveInfo receiver : receivers) {
            Intent target = new Intent(probe);
            target.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
            target.putExtra(Intent.EXTRA_STREAM, fileUri);
            target.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (message != null) {
                target.putExtra(Intent.EXTRA_TEXT, message);
            }
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            targets.add(target);
        }
        return targets;
    }
}
