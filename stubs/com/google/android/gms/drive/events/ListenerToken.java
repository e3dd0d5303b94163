// Stand-in for Google Drive (com.google.android.gms.drive.events.ListenerToken), which no registry
// serves: the handle of an open-file callback (see Drive).
package com.google.android.gms.drive.events;

public interface ListenerToken {
}
