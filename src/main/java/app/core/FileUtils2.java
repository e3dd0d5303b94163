package app.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers shared by import, export, sharing and the session store.
 */
public final class FileUtils2 {
    private static final String FORBIDDEN = "\\/:*?\"<>|";

    private FileUtils2() {
    }

    /**
     * Deletes a file, or a folder's contents (with its subfolders when recursive) and, when
     * deleteSelf, the folder itself. True when all of it is gone; a missing file counts as gone.
     */
    public static boolean delete(File file, boolean recursive, boolean deleteSelf) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        if (recursive) {
                            ok &= delete(child, true, true);
                        }
                    } else {
                        ok &= child.delete();
                    }
                }
            }
        }
        if (deleteSelf || !file.isDirectory()) {
            ok &= file.delete();
        }
        return ok;
    }

    /**
     * The name with the characters that file systems refuse replaced by '_'.
     */
    public static String toSafeFileName(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            builder.append(c < ' ' || FORBIDDEN.indexOf(c) >= 0 ? '_' : c);
        }
        return builder.toString().trim();
    }

    public static boolean isValidFilename(String name) {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < ' ' || FORBIDDEN.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * dir/base+extension, or base_2, base_3... when that file exists already.
     */
    public static File createUniqueFile(File dir, String base, String extension) {
        File file = new File(dir, base + extension);
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, base + "_" + i + extension);
        }
        return file;
    }

    public static boolean isImageFile(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    /**
     * MD5 digest of the file's bytes.
     */
    public static byte[] checksum(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return digest.digest();
    }

    public static boolean isSameFile(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (IOException e) {
            return a.getAbsolutePath().equals(b.getAbsolutePath());
        }
    }

    /**
     * A new session folder in root named from the date, for example "session_2024-05-01_14-30-00"
     * (then "_2", "_3"... when taken).
     */
    public static File createDatedDirectory(File root, Date date) {
        File dir = createUniqueFile(root, new SimpleDateFormat("'session_'yyyy-MM-dd_HH-mm-ss", Locale.US).format(date), "");
        dir.mkdirs();
        return dir;
    }
}
