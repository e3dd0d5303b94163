/*
 * Reads the creation time, modification time, timescale and duration from a track's mdia/mdhd box.
 * It takes four unsigned 32-bit fields at byte offsets 4, 8, 12 and 16 and checks the length
 * before each one.
 */
package app.core;

import java.io.IOException;

final class MediaHeader
{
    final long timescale;
    private final long duration;
    private final long creationMillis;
    private final long modificationMillis;

    MediaHeader(Mp4File mp4File, Mp4File.Box trak) throws IOException
    {
        final Mp4File.Box mdhd = trak.find("mdia/mdhd");
        if (mdhd == null)
            throw new IOException("Media header not found");

        // Times are seconds since 1904; converted to Unix epoch milliseconds.
        final byte[] b = mdhd.readBytes(mp4File);
        if (b.length < 8)
            throw new IOException("Invalid data length");
        // Example: a raw value of 2082844800 becomes 0, the Unix epoch.
        this.creationMillis = (ByteReader.DialogParams.readUInt32(b, 4) - 2082844800L) * 1000L;

        if (b.length < 12)
            throw new IOException("Invalid data length");
        this.modificationMillis = (ByteReader.DialogParams.readUInt32(b, 8) - 2082844800L) * 1000L;

        if (b.length < 16)
            throw new IOException("Invalid data length");
        // Only timescale is visible to other classes in the package.
        this.timescale = ByteReader.DialogParams.readUInt32(b, 12);

        if (b.length < 20)
            throw new IOException("Invalid data length");
        this.duration = ByteReader.DialogParams.readUInt32(b, 16);
    }
}
