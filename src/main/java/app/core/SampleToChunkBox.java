/*
 * Parses the stsc box under mdia/minf/stbl into entries of first chunk, samples per chunk and id.
 * A missing box leaves the list empty. Every read is bounds-checked and a short buffer throws
 * IOException. A table with only one entry of one sample per chunk is cleared, so callers see an
 * empty list.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class SampleToChunkBox {
    List<SampleToChunkEntry> sampleToChunkEntries = new ArrayList<>();

    static final class SampleToChunkEntry {
        private int firstChunk;
        final int samplesPerChunk;
        private int id;

        private SampleToChunkEntry(int firstChunk, int samplesPerChunk, int id) {
            this.firstChunk = firstChunk;
            this.samplesPerChunk = samplesPerChunk;
            this.id = id;
        }
    }

    SampleToChunkBox(Mp4File mp4File, Mp4File.Box mp4Box) throws IOException {
        Mp4File.Box find = mp4Box.find("mdia/minf/stbl/stsc");
        if (find != null) {
            byte[] readBytes = find.readBytes(mp4File);
            if (readBytes.length < 8) {
                throw new IOException("Invalid data length");
            }
            // entry count at offset 4, then 12-byte entries starting at offset 8
            int entryCount = ByteReader.DialogParams.readInt32(readBytes, 4);
            int offset = 8;
            int index = 0;
            // A count of zero or less reads no entries. With a count of 2 the buffer needs 8 + 2 ×
            // 12 = 32 bytes, and the entries sit at offsets 8–19 and 20–31.
            while (index < entryCount) {
                index++;
                List<SampleToChunkEntry> list = this.sampleToChunkEntries;
                // Each of the three fields is checked before it is read, so a count larger than
                // the data throws instead of reading past the end.
                if (readBytes.length < offset + 4) {
                    throw new IOException("Invalid data length");
                }
                int firstChunk = ByteReader.DialogParams.readInt32(readBytes, offset);
                offset += 4;
                if (readBytes.length < offset + 4) {
                    throw new IOException("Invalid data length");
                }
                int samplesPerChunk = ByteReader.DialogParams.readInt32(readBytes, offset);
                int idOffset = offset + 4;
                if (readBytes.length < idOffset + 4) {
                    throw new IOException("Invalid data length");
                }
                int id = ByteReader.DialogParams.readInt32(readBytes, idOffset);
                list.add(new SampleToChunkEntry(firstChunk, samplesPerChunk, id));
                offset = idOffset + 4;
            }
            // Only a table with exactly one entry can be cleared; any other count is kept as read.
            if (this.sampleToChunkEntries.size() != 1) {
                return;
            }
            if (this.sampleToChunkEntries.get(0).samplesPerChunk == 1) {
                this.sampleToChunkEntries.clear();
            }
        }
    }
}
