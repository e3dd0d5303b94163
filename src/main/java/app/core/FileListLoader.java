/*
 * Builds the list of cached session entries by scanning two directories for files accepted by
 * SessionFileFilter and loading each one as a Session3 marked for the cache. run fills a fresh
 * list from the primary directory first, then from the secondary one, and only then replaces
 * items, so items keeps the previous result until the scan ends.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileListLoader implements CacheTask {
   public List<SessionManager.CacheEntry> items;
   private File secondaryDir;
   private BaseClient owner;
   private File primaryDir;

   public FileListLoader(final BaseClient owner, final File primaryDir, final File secondaryDir) {
      this.items = new ArrayList();
      this.primaryDir = primaryDir;
      this.secondaryDir = secondaryDir;
      this.owner = owner;
   }

   @Override
   public final void run(final CacheTask.CacheTaskCallback callback) {
      ArrayList entries = new ArrayList();
      // The flag marks each loaded session as coming from the primary (false) or the secondary
      // (true) directory.
      this.addFiles(entries, this.primaryDir, false);
      this.addFiles(entries, this.secondaryDir, true);
      this.items = entries;
   }

   @Override
   public final void cancel() {
   }

   @Override
   public final boolean isCancelled() {
      // Always false, so callers treat every run as complete.
      return false;
   }

   private void addFiles(List<SessionManager.CacheEntry> entries, File dir, boolean secondary) {
      File[] files;
      // A missing directory, or a path that is not a directory, adds no entries; listFiles can
      // also return null on an I/O error, which the null check below handles.
      if (dir.exists() && dir.isDirectory()) {
         files = dir.listFiles(new SessionFileFilter());
      } else {
         files = null;
      }

      if (files != null) {
         int count = files.length;
         int index = 0;

         while(index < count) {
            File file = files[index];
            file.getAbsolutePath();
            Session3 session = Session3.load(this.owner, file, secondary);
            entries.add(new SessionManager.CacheEntry(session, true));
            ++index;
         }

      }
   }
}
