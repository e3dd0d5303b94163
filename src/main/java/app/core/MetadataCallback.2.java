package app.core;

final class MetadataCallback implements Task.Continuation {
   private VideoServer server;
   private ViewportState target;

   MetadataCallback(VideoServer main, ViewportState target) {
      this.server = main;
      this.target = target;
   }

   @Override
   public final Object transform(Object data) {
      // Null metadata leaves the target unchanged.
      VideoInfo metadata = VideoInfo.fromBytes((byte[])data);
      if (metadata != null) {
         // Integer.MAX_VALUE marks a field as absent; absent fields keep the target's current
         // value.
         if (metadata.duration != 2147483647L) {
            this.target.zoom = (long)metadata.duration;
         }

         if (metadata.width != 2147483647) {
            this.target.width = metadata.width;
         }

         if (metadata.height != 2147483647) {
            this.target.height = metadata.height;
         }
      }

      return this.target;
   }
}
