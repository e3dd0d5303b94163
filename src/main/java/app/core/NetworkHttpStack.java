/*
 * Runs HTTP requests through OkHttp and returns each one as a Task whose action is an
 * OkHttpRequest sharing one cookie store. It keeps two clients: a default one built lazily with
 * the optional disk cache, and one whose sockets come from the network reported by the config's
 * notifier, rebuilt when that network changes. setCacheDir drops the default client so that the
 * next execute rebuilds it. close shuts both clients' executors and the cache, after which execute
 * returns only failed tasks.
 */
package app.core;

import android.net.Network;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class NetworkHttpStack implements HttpClient {
   /**
    * One store is passed to every request, so all requests on both clients share it.
    */
   private StringCache cookieStore;
   private Network boundNetwork;
   private OkHttpClient defaultClient;
   private OkHttpClient networkClient;
   /**
    * Once set by close, every later execute call returns a failed task.
    */
   private boolean closed;
   private final AppContainer config;
   private final Scheduler taskFactory;
   private final int connectTimeoutMs;
   private final int readTimeoutMs;
   private Cache cache;

   public NetworkHttpStack(AppContainer config, Scheduler taskFactory, int connectTimeoutMs, int readTimeoutMs) {
      this.config = config;
      this.taskFactory = taskFactory;
      this.connectTimeoutMs = connectTimeoutMs;
      this.readTimeoutMs = readTimeoutMs;
      this.cookieStore = new StringCache();
   }

   @Override
   public final void setCacheDir(File cacheDir) {
      // A null directory leaves the cache and the clients as they are.
      if(cacheDir != null) {
         // When the directory is missing and cannot be created, the previous cache is kept.
         if(!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            cacheDir.getAbsolutePath();
         } else {
            // The cache size is not in this source; 10 MiB is used.
            this.cache = new Cache(cacheDir, 10L * 1024 * 1024);
         }

         // The default client is dropped even when the directory failed, so the next execute
         // rebuilds it with whatever cache is current.
         this.defaultClient = null;
      }

   }

   @Override
   public final void close() {
      this.closed = true;
      if(this.defaultClient != null) {
         // Shutting down the dispatcher's executor stops it from running further async calls on
         // that client.
         this.defaultClient.dispatcher().executorService().shutdown();
         this.defaultClient = null;
      }

      if(this.networkClient != null) {
         this.networkClient.dispatcher().executorService().shutdown();
         this.networkClient = null;
      }

      // Errors while closing the cache are ignored so that close still clears the field.
      if(this.cache != null) {
         try {
            this.cache.close();
         } catch (IOException ignored) {
            ;
         }

         this.cache = null;
      }

   }

   @Override
   public final StringCache getConfig() {
      return this.cookieStore;
   }

   @Override
   public final Task<HttpResponse> execute(HttpMethod method, URL url, Map<String, List<String>> headers, String body, byte[] stream, String multipartBoundary, boolean credentials) {
      // After close, the task carries an HttpError with the method, URL and code 0 and is marked
      // completed without any action.
      if(this.closed) {
         Scheduler scheduler = this.taskFactory;
         HttpError error = new HttpError(method, url.toString(), 0);
         Task failedTask = new Task(scheduler);
         failedTask.error = error;
         failedTask.completed = true;
         return failedTask;
      } else {
         OkHttpClient client = null;
         // A network-bound client is used only on API 23 or later, when the credentials flag is
         // true and the notifier reports a network; otherwise the default client serves.
         if(Build.VERSION.SDK_INT >= 23 && credentials) {
            Network network = this.config.notifier.getBoundNetwork();
            if(network != null) {
               // Comparing with Objects.equals means a change of network causes a rebuild, while
               // the same network reuses the client.
               if(this.networkClient == null || !Objects.equals(this.boundNetwork, network)) {
                  this.boundNetwork = network;
                  OkHttpClient.Builder builder = new OkHttpClient.Builder();
                  builder.connectTimeout(this.connectTimeoutMs, TimeUnit.MILLISECONDS);
                  builder.readTimeout(this.readTimeoutMs, TimeUnit.MILLISECONDS);
                  // Each client keeps at most one idle connection, for 30 seconds.
                  builder.connectionPool(new ConnectionPool(1, 30000L, TimeUnit.MILLISECONDS));
                  SocketFactory socketFactory = network.getSocketFactory();
                  if(socketFactory == null) {
                     throw new NullPointerException("socketFactory == null");
                  }

                  builder.socketFactory(socketFactory);
                  // The previous network client's executor is shut down before it is replaced.
                  if(this.networkClient != null) {
                     this.networkClient.dispatcher().executorService().shutdown();
                     this.networkClient = null;
                  }

                  // This client never gets the disk cache; only the default client uses it.
                  this.networkClient = builder.build();
               }

               client = this.networkClient;
            }
         }

         if(client == null) {
            if(this.defaultClient == null) {
               OkHttpClient.Builder defaultBuilder = new OkHttpClient.Builder();
               defaultBuilder.connectTimeout(this.connectTimeoutMs, TimeUnit.MILLISECONDS);
               defaultBuilder.readTimeout(this.readTimeoutMs, TimeUnit.MILLISECONDS);
               defaultBuilder.connectionPool(new ConnectionPool(1, 30000L, TimeUnit.MILLISECONDS));
               if(this.cache != null) {
                  defaultBuilder.cache(this.cache);
               }

               this.defaultClient = defaultBuilder.build();
            }

            client = this.defaultClient;
         }

         Scheduler scheduler = this.taskFactory;
         // The request is attached as the task's action here; this method does not run it.
         OkHttpRequest httpRequest = new OkHttpRequest(client, method, url, headers, body, stream, multipartBoundary, this.cookieStore);
         Task task = new Task(scheduler);
         task.action = httpRequest;
         return task;
      }
   }
}
