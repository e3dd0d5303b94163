/*
 * Builds a Typeface for the best-matching font entry by opening its content URI read-only. It
 * first maps the descriptor to a readable regular file and loads from that path; otherwise it
 * streams the descriptor's bytes through the superclass loader. Empty input or an IOException
 * yields null.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class FileFontProvider extends TypefaceLoader {
    // Resolves the descriptor to a regular file through /proc/self/fd, or null if that is not possible.
    private File resolveFilePath(ParcelFileDescriptor descriptor) {
        File file = null;
        try {
            // The /proc/self/fd entry is a link to whatever the descriptor points at, so readlink
            // recovers its path.
            String path = Os.readlink("/proc/self/fd/" + descriptor.getFd());
            // Pipes, sockets and other non-regular targets are rejected, which leaves the stream
            // fallback.
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                file = new File(path);
            }
        } catch (ErrnoException e) {
        }
        return file;
    }

    @Override
    public Typeface createFromFontInfo(Context context,
                                       CancellationSignal signal,
                                       FontResolver.FontEntry[] fonts,
                                       int style) {
        if (fonts.length <= 0) return null;

        FontResolver.FontEntry font = findBestFont(fonts, style);
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(font.getUri(), "r", signal)) {
            File file = resolveFilePath(pfd);
            // A path can resolve yet be unreadable by this process, so readability is checked
            // before loading by path.
            if (file != null && file.canRead()) {
                return Typeface.createFromFile(file);
            }

            // Reading the already-open descriptor needs no path access.
            try (InputStream stream = new FileInputStream(pfd.getFileDescriptor())) {
                return super.createFromInputStream(context, stream);
            }
        } catch (IOException e2) {
        }
        return null;
    }
}
