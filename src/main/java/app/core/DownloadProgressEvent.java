/*
 * Delivers one download progress snapshot, bytes moved and total bytes, to a listener as a
 * ListenerHolder.Notifier.
 */
package app.core;

import com.google.android.gms.drive.DriveFile;

final class DownloadProgressEvent implements ListenerHolder.Notifier {
   private final long bytesTransferred;
   private final long totalBytes;

   DownloadProgressEvent(DownloadProgressForwarder forwarder, long bytesTransferred, long totalBytes) {
      this.bytesTransferred = bytesTransferred;
      this.totalBytes = totalBytes;
   }

   /**
    * The listener is cast without a check, so it must be a DriveFile.DownloadProgressListener.
    */
   @Override
   public final void onNotify(Object listener) {
      ((DriveFile.DownloadProgressListener)listener).onProgress(this.bytesTransferred, this.totalBytes);
   }

   @Override
   public final void onNotifyFailed() {
   }
}
