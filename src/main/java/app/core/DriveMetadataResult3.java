/*
 * Immutable Drive API metadata-buffer result that returns the status and buffer it was built with.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataBuffer;

public final class DriveMetadataResult3 implements DriveApi.MetadataBufferResult {
   private final boolean cached;
   private final MetadataBuffer metadataBuffer;
   private final Status status;

   @Override
   public final MetadataBuffer getMetadataBuffer() {
      return this.metadataBuffer;
   }

   @Override
   public final void release() {
      // With a null buffer, release does nothing, so a result that carries only a failure status
      // can still be released.
      if (this.metadataBuffer != null) {
         this.metadataBuffer.release();
      }
   }

   public DriveMetadataResult3(final Status status, final MetadataBuffer buffer, final boolean cached) {
      this.status = status;
      metadataBuffer = buffer;
      this.cached = cached;
   }

   @Override
   public final Status getStatus() {
      return this.status;
   }
}
