package app.core;

public final class VideoServer implements Task.Completion {
   final ResourceHub context;
   final String hostName;
   final int port;
   final PlaylistFetcher connection;
   final Scheduler dataSource;
   final BaseConnector store;
   boolean connected;
   ActionMenuHelper pendingResponse;
   GoProController2 reader;

   public VideoServer(ResourceHub app, String serverName) {
      this.context = app;
      this.hostName = serverName;
      // Port is fixed; every URL built here uses 8080.
      this.port = 8080;
      this.connection = new PlaylistFetcher(app, 10000, 30000);
      this.store = app.config.getNotifier();
      this.dataSource = app.registry;
   }

   final String buildUrl(String folder, String file) {
      String path = String.format("videos/DCIM/%s/%s", folder, file);
      return String.format("http://%s:%d/%s", this.hostName, this.port, path);
   }

   /**
    * The pending response goes to the store first. The reader is closed only when connected. The
    * fetcher's client and registry are always closed.
    */
   public final void close() {
      if (this.pendingResponse != null) {
         this.store.send(this.pendingResponse);
      }

      if (this.connected) {
         this.reader.close();
      }

      PlaylistFetcher fetcher = this.connection;
      fetcher.client.close();
      fetcher.registry.close();
   }

   @Override
   public final void onStop(boolean success) {
      this.close();
   }
}
