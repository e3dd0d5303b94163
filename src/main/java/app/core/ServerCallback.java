package app.core;

/**
 * Ignores its input and passes the server on to the next step.
 */
final class ServerCallback implements Task.Continuation {
   private VideoServer server;

   ServerCallback(VideoServer main) {
      this.server = main;
   }

   @Override
   public final Object transform(Object data) {
      return this.server;
   }
}
