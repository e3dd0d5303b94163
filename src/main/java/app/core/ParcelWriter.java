/*
 * Reads and writes a Parcel through the ParcelCursor interface, using groups that start with a
 * size int and a key int. beginGroup writes a zero size, which closeGroup later patches to the
 * real length. With that size, seekToField can hop from header to header within startPos..endPos
 * until it finds a key. createNested returns a cursor over the same Parcel, bounded by the range
 * still unread, with a deeper indent.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * Parcel implementation, operates directly on a Parcel object.
 */
public final class ParcelWriter extends ParcelCursor {

    private final Parcel data;
    /**
     * Maps a group key to the parcel position of that group's size slot.
     */
    private final SparseIntArray positions = new SparseIntArray();
    private final int startPos;
    private final int endPos;
    private final String indent;
    /**
     * The value -1 means no group is open, so closeGroup does nothing.
     */
    private int currentKey = -1;
    private int readPos = 0;

    public ParcelWriter(Parcel p) { this(p, p.dataPosition(), p.dataSize(), ""); }

    private ParcelWriter(Parcel p, int start, int end, String prefix) {
        this.data = p; this.startPos = start; this.endPos = end;
        this.readPos = startPos;
        this.indent = prefix;
    }

    @Override
    public boolean seekToField(int findKey) {
        int dataPos = -1;
        while(readPos < endPos) {
            data.setDataPosition(readPos);
            int size = data.readInt();
            int id = data.readInt();
            // The size counts its own header, because closeGroup stores end minus the position of
            // the size slot. For example, a group holding one int has size 12, and readPos lands
            // on the next header.
            readPos += size;
            if (id == findKey) {
                dataPos = data.dataPosition(); break;
            }
        }
        if (dataPos != -1) {
            // On a match, the position is left just after the key, at the start of the group's
            // payload.
            data.setDataPosition(dataPos);
            return true;
        }
        return false;
    }

    @Override
    public void beginGroup(int key) {
        // The previous group is closed first, so groups written through one writer follow each
        // other and do not nest.
        closeGroup();
        currentKey = key;
        positions.put(key, data.dataPosition());
        data.writeInt(0);
        data.writeInt(key);
    }

    @Override
    public void closeGroup() {
        if (currentKey >= 0) {
            int start = positions.get(currentKey);
            int end = data.dataPosition();
            data.setDataPosition(start);
            // The zero placeholder is overwritten in place, and the position then returns to the
            // end so writing can continue.
            data.writeInt(end - start);
            data.setDataPosition(end);
        }
    }

    @Override
    protected ParcelCursor createNested() {
        // Before any seek, the nested cursor spans up to endPos; after a seek, it stops at the end
        // of the group that was found.
        return new ParcelWriter(data, data.dataPosition(), readPos == startPos ? endPos : readPos, indent + "  ");
    }

    @Override
    public void writeByteArray(byte[] data) {
        if (data != null) {
            this.data.writeInt(data.length);
            this.data.writeByteArray(data);
        } else {
            // A null array is written as length -1, which readByteArray turns back into null.
            this.data.writeInt(-1);
        }
    }
    @Override
    public void writeInt(int value) {
        data.writeInt(value);
    }

    @Override
    public void writeString(String value) {
        data.writeString(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        data.writeParcelable(parcelable, 0);
    }

    @Override
    public int readInt() {
        return data.readInt();
    }

    @Override
    public String readString() {
        return data.readString();
    }

    @Override
    public byte[] readByteArray() {
        int size = data.readInt();
        if (size < 0) return null;
        byte[] buffer = new byte[size];
        data.readByteArray(buffer);
        return buffer;
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return data.readParcelable(this.getClass().getClassLoader());
    }

}
