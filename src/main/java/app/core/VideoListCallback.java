package app.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Maps manifest bytes to CachedFile entries, one per ".MP4" file. A null manifest yields an empty
 * list.
 */
final class VideoListCallback implements Task.Continuation {
   private VideoServer server;
   private String directory;

   VideoListCallback(VideoServer main, String path) {
      this.server = main;
      this.directory = path;
   }

   @Override
   public final Object transform(Object data) {
      MediaManifest response = MediaManifest.fromBytes((byte[])data);
      List result;
      if (response != null) {
         result = new ArrayList();
         Iterator iterator = response.files.iterator();

         while (iterator.hasNext()) {
            MediaManifest.MediaFile file = (MediaManifest.MediaFile)iterator.next();
            // Case-sensitive match, so files named with ".mp4" are skipped.
            if (file.name != null && file.name.endsWith(".MP4")) {
               String newPath = this.directory;
               String path = file.directory + "/" + file.name;
               String videoUrl = this.server.buildUrl(file.directory, file.name);
               String secondaryUrl = null;
               // The low-resolution URL is built only when size is positive; otherwise it stays
               // null.
               if (file.size > 0L) {
                  VideoServer main = this.server;
                  String dir = file.directory;
                  String name = file.name;
                  StringBuilder nameBuilder = new StringBuilder();
                  // 46 is '.', so only the last extension is replaced. Example: "V1.MP4" becomes
                  // "V1.LRV".
                  int lastDot = name.lastIndexOf(46);
                  if (lastDot >= 0) {
                     name = name.substring(0, lastDot);
                  }

                  String lrvName = nameBuilder.append(name).append(".LRV").toString();
                  secondaryUrl = main.buildUrl(dir, lrvName);
               }

               VideoServer main = this.server;
               String dir = file.directory;
               String relative = String.format("gp/gpMediaMetadata?p=%s/%s", file.directory, file.name);
               String metadataUrl = String.format("http://%s:%d/%s", main.hostName, main.port, relative);
               String name = file.name;
               // Negative or zero times are stored as 0.
               long modified = file.modified > 0L ? file.modified : 0L;
               long expiry;
               long localTime;
               if (file.length > 0L) {
                  // seconds in local time, converted to UTC milliseconds
                  localTime = file.length * 1000L;
                  // The offset is taken at the local-time instant itself. Example: with a +2h
                  // offset, expiry = localTime − 7,200,000.
                  int offset = Calendar.getInstance().getTimeZone().getOffset(localTime);
                  expiry = localTime - (long)offset;
               } else {
                  // Files with no positive length get the maximum possible expiry.
                  expiry = Long.MAX_VALUE;
               }

               CachedFile cachedFile = new CachedFile(newPath, path, videoUrl, secondaryUrl, metadataUrl, dir, name, modified, expiry);
               result.add(cachedFile);
            }
         }
      } else {
         result = Collections.emptyList();
      }

      return result;
   }
}
