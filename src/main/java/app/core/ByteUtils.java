package app.core;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that the app's screens share. Formatter turns a string with simple HTML markup
 * (bold, line breaks) into styled text for a TextView.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static final class Formatter {
        private Formatter() {
        }

        public static Spanned format(String markup) {
            return Html.fromHtml(markup, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    /** The chapter lookup that camera sessions hand their listChildIds to. */
    public static final CameraFiles INSTANCE = new CameraFiles();

    /**
     * Chapters of an action camera's recording. A long recording is split into files: the first
     * is GOPRnnnn.MP4 with chapters GP01nnnn.MP4, GP02nnnn.MP4, ...; newer cameras name the first
     * GH01nnnn.MP4 (or GX01nnnn.MP4) and the next ones GH02nnnn.MP4, GH03nnnn.MP4, ...
     */
    public static final class LocalFiles {
        private static final Pattern FIRST_OLD = Pattern.compile("GOPR(\\d{4})\\.(\\w+)", Pattern.CASE_INSENSITIVE);
        private static final Pattern FIRST_NEW = Pattern.compile("(G[HX])01(\\d{4})\\.(\\w+)", Pattern.CASE_INSENSITIVE);

        private LocalFiles() {
        }

        /** True for the name of a first file whose recording may go on in chapters. */
        public static boolean resolve(String filename, boolean firstOnly) {
            if (filename == null) {
                return false;
            }
            return FIRST_OLD.matcher(filename).matches() || FIRST_NEW.matcher(filename).matches();
        }

        /**
         * The names of the chapters that follow the first file, in order, as far as they are among
         * the files; null when the name has no chapters.
         */
        public static List<String> fallback(String folder, String filename, List<CacheSource> files) {
            if (filename == null || files == null) {
                return null;
            }
            String prefix;
            String number;
            String extension;
            int next;
            Matcher m = FIRST_OLD.matcher(filename);
            if (m.matches()) {
                prefix = "GP";
                number = m.group(1);
                extension = m.group(2);
                next = 1;
            } else {
                m = FIRST_NEW.matcher(filename);
                if (!m.matches()) {
                    return null;
                }
                prefix = m.group(1);
                number = m.group(2);
                extension = m.group(3);
                next = 2;
            }
            Set<String> names = new HashSet<>();
            for (CacheSource file : files) {
                if (file != null && file.getName() != null) {
                    names.add(file.getName().toUpperCase(Locale.US));
                }
            }
            List<String> chapters = new ArrayList<>();
            for (int chapter = next; chapter < 100; chapter++) {
                String name = String.format(Locale.US, "%s%02d%s.%s", prefix, chapter, number, extension);
                if (!names.contains(name.toUpperCase(Locale.US))) {
                    break;
                }
                chapters.add(name);
            }
            return chapters;
        }
    }

    /** A camera's video files. */
    public static final class CameraFiles {
        /** How far a file's start may be from the recording's start to be its file, in ms. */
        private static final long TOLERANCE_MS = 60000L;

        private CameraFiles() {
        }

        public List<String> listChildIds(String folder, String filename, List<CacheSource> files) {
            return LocalFiles.fallback(folder, filename, files);
        }

        /**
         * The file that a recording started at cameraStart (the camera clock) or systemStart (this
         * device's clock, used while the camera clock is unknown) produced: of the listed files
         * not yet known (labels not in knownLabels; all when null), the first file of a recording
         * that started nearest to it, within a minute; null when there is none.
         */
        public static CachedFile resolve(Set<String> knownLabels, FrameData frame, long cameraStart, long systemStart) {
            if (frame == null || frame.files == null) {
                return null;
            }
            boolean cameraClock = cameraStart != Long.MAX_VALUE;
            if (!cameraClock && (systemStart == Long.MAX_VALUE || frame.offset == Long.MAX_VALUE)) {
                return null;
            }
            CachedFile best = null;
            long bestDistance = TOLERANCE_MS;
            for (CachedFile file : frame.files) {
                if (knownLabels != null && knownLabels.contains(file.label)) {
                    continue;
                }
                if (file.name != null && file.name.toUpperCase(Locale.US).matches("G[HPX]\\d{2}\\d{4}\\..*")
                        && !file.name.toUpperCase(Locale.US).matches("G[HX]01\\d{4}\\..*")) {
                    // a later chapter, not the start of a recording
                    continue;
                }
                long started = file.lastModified();
                if (started == Long.MAX_VALUE) {
                    continue;
                }
                long distance = cameraClock ? Math.abs(started - cameraStart)
                        : Math.abs(started - frame.offset + frame.time - systemStart);
                if (distance <= bestDistance) {
                    best = file;
                    bestDistance = distance;
                }
            }
            return best;
        }
    }

    /** The names in a camera's folder listing that are video files. */
    public static final class FileFilter {
        private FileFilter() {
        }

        public static boolean accepts(String name, boolean includeHidden) {
            return name != null && !name.endsWith("/") && name.toUpperCase(Locale.US).endsWith(".MP4")
                    && (includeHidden || !name.startsWith("."));
        }
    }
}
