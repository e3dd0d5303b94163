/*
 * Downloads one URL into a file on the thread that calls run, with a blocking OkHttp GET. Results
 * go to Listener callbacks, which are posted to the TaskExecutor. A space check before and during
 * the copy keeps 209715200 bytes free beyond the reported content length. Progress is posted at
 * most once a second, and the cancelled flag, set from outside, stops the copy between buffer
 * reads. Each run posts one of onCancel, onError or onComplete, then deletes the file when it
 * marked it for cleanup.
 */
package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask2 implements Runnable {

    private final URL url;
    private final File targetFile;
    private final Listener listener;
    private final TaskExecutor executor;
    private final OkHttpClient client;

    /**
     * This is read between buffer reads and again when the final callback is chosen; setting it
     * stops the copy at the next read.
     */
    boolean cancelled;

    public DownloadTask2(TaskExecutor executor, OkHttpClient client, URL url, File targetFile, Listener listener) {
        this.client = client;
        this.url = url;
        this.targetFile = targetFile;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void run() {
        // error codes passed to the listener: 0 general failure, 1 not enough space, 2 not found
        int errorType = -1;
        boolean cleanupTarget = false;
        InputStream input = null;
        Call call = null;
        try {
            //Download the requested Link
            Request.Builder builder = new Request.Builder();
            if (url == null) {
                throw new NullPointerException("url == null");
            }
            // HttpUrl.parse returns null for URLs it can't take, such as non-http schemes; the
            // exception goes to the catch below and is reported as error 0.
            HttpUrl httpUrl = HttpUrl.parse(url.toString());
            if (httpUrl == null) {
                throw new NullPointerException("url == null");
            }
            builder.url(httpUrl);
            builder.method("GET", null);
            // build() throws IllegalStateException("url == null") without a URL.
            Request request = builder.build();
            call = client.newCall(request);
            Response response = call.execute();
            ResponseBody body = response.body();
            int code = response.code();

            // A 2xx status with a null body falls to the else branch and is reported as error 0.
            if (code >= 200 && code < 300 && body != null) {
                input = body.source().inputStream();
                long length = body.contentLength();

                long bytesRead = 0;
                boolean outOfSpace = false;
                boolean writeFailed = false;

                //Try to delete old file if it exist
                if (targetFile.exists() && !targetFile.delete()) {
                    // A failed delete doesn't stop the download.
                    targetFile.getAbsolutePath();
                }

                //Check if we have enough space available
                File targetDirectory = targetFile.getParentFile();
                if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
                    writeFailed = true;
                } else {
                    // With a content length of 10485760 bytes, the directory needs at least
                    // 220200960 free. contentLength is -1 when unknown, which lowers the need by
                    // one byte.
                    outOfSpace = targetDirectory.getFreeSpace() < 209715200L + length;
                    if (!outOfSpace) {
                        //Download the file

                        OutputStream output = null;
                        try {
                            // Append mode is used only for a 206 Partial Content reply; any other
                            // success overwrites the file.
                            output = new FileOutputStream(targetFile, code == 206);

                            byte[] buffer = new byte[512000];
                            long lastPostTime = System.nanoTime();
                            int read;
                            while (!outOfSpace && !cancelled && (read = input.read(buffer)) != -1) {

                                output.write(buffer, 0, read);
                                bytesRead += read;
                                // Bytes already written have used free space, so they are added
                                // back before the compare with the same threshold; if the check
                                // fails, the loop ends before the next read.
                                outOfSpace = (targetDirectory.getFreeSpace() + bytesRead) < (209715200L + length);

                                long time = System.nanoTime();
                                // 1000000000 ns is one second, so progress is posted at most once
                                // a second.
                                if (lastPostTime + 1000000000L < time) {
                                    lastPostTime = time;
                                    // This snapshots the count at posting time, because the
                                    // runnable runs later on the executor while bytesRead keeps
                                    // growing.
                                    final long writtenNow = bytesRead;
                                    executor.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            listener.onProgress(writtenNow, length);
                                        }
                                    });
                                }
                            }
                        } finally {
                            if (output != null) {
                                output.close();
                            }
                        }
                    }
                }

                // Cancelling the call stops the network transfer when the loop ended before the
                // body was fully read.
                if (cancelled || outOfSpace || writeFailed) {
                    call.cancel();
                }

                if (!cancelled) {
                    // Error 1 means lack of space and 0 a directory that couldn't be created; both
                    // mark the file for deletion.
                    if (outOfSpace) {
                        cleanupTarget = true;
                        errorType = 1;
                    } else if (writeFailed) {
                        cleanupTarget = true;
                        errorType = 0;
                    } else {
                        errorType = -1; // success
                    }
                } else {
                    cleanupTarget = true;
                    errorType = -1;
                }

            } else if (!cancelled) {
                // A 404 maps to error 2 and any other status outside 2xx to 0.
                errorType = (code == 404) ? 2 : 0;
                cleanupTarget = true;
            } else {
                errorType = -1;
            }

        } catch (Exception e) {
            // Any exception, from parsing, the network or file writes, counts as error 0 unless
            // the task was cancelled.
            if (!cancelled) {
                errorType = 0;
                cleanupTarget = true;
            } else {
                errorType = -1;
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The flag is read again here, so a cancel after the checks above still ends in onCancel,
        // not onComplete.
        if (cancelled) {
            executor.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onCancel();
                }
            });
        } else if (errorType != -1) {
            final int errorTypeF = errorType;
            executor.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onError(errorTypeF);
                }
            });
        } else {
            executor.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onComplete(targetFile);
                }
            });
        }

        // The file is deleted after the callback is posted, and a failed delete is ignored.
        if (cleanupTarget && !targetFile.delete()) {
            targetFile.getAbsolutePath();
        }
    }

    /**
     * Its methods are called through TaskExecutor.post; onProgress gets the body's contentLength
     * as length, which is -1 when unknown.
     */
    public interface Listener {

        void onCancel();

        void onComplete(File file);

        void onError(int error);

        void onProgress(long written, long length);

    }

}
