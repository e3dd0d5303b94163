/*
 * Writes serialized objects into a zip file and offers a helper that runs a task on another thread
 * with a bounded wait. open must run before writeEntry. writeEntry also needs the serializer from
 * the one-argument constructor, and each entry holds the bytes that serializer produces for a
 * value.
 */
package app.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipArchiveWriter {
    public File archiveFile;
    private BaseMapper serializer;
    public ZipOutputStream zipStream;

    public ZipArchiveWriter() {
    }

    public static void runWithTimeout(final Runnable runnable) {
        // Starts with zero permits, so the caller waits until the worker releases one or 5000 ms
        // pass.
        final Semaphore done = new Semaphore(0);
        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    // Ignore any exceptions in the child thread.
                }
                // Reached even when the task throws, because the catch swallows the error, so a
                // failing task ends the wait early.
                done.release();
            }
        };
        thread.start();
        try {
            done.tryAcquire(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Interrupts the worker in every case. A task that ignores interrupts may keep running
        // after this method returns.
        thread.interrupt();
    }

    public ZipArchiveWriter(BaseMapper serializer) {
        this.serializer = serializer;
    }

    public final void open(String path) throws FileNotFoundException {
        this.archiveFile = new File(path);
        this.zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.archiveFile), 104200));
    }

    public final void writeEntry(String entryName, Object value, Class serializeType) throws IOException {
        // A null value writes no entry at all.
        if (value != null) {
            ZipEntry entry = new ZipEntry(entryName);
            this.zipStream.putNextEntry(entry);
            this.zipStream.write(this.serializer.writeToBytes(value, serializeType));
            this.zipStream.closeEntry();
        }
    }
}
