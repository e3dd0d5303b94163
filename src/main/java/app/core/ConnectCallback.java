package app.core;

final class ConnectCallback implements Task.Continuation {
   private VideoServer server;

   ConnectCallback(VideoServer main) {
      this.server = main;
   }

   @Override
   public final Object transform(Object data) {
      // Kept so close() can send it to the store.
      this.server.pendingResponse = (ActionMenuHelper)data;
      // Same as start(connected).
      return this.server.connected ? this.server.reader.start(true) : this.server.reader.start(false);
   }
}
