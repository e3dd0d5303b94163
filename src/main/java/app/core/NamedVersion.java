/*
 * Carries a name with a version and parcels, compares, hashes and prints them. A version of -1
 * means the legacy int version is used instead; each method applies that same fallback, so two
 * objects that differ only in which field holds the value still count as equal. writeToParcel
 * writes its fields by hand and back-fills the object size.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class NamedVersion extends AbstractSafeParcelable
{
    public static final Parcelable.Creator<NamedVersion> CREATOR = new ParcelCreator();

    /** Name. */
    public final String name;
    /** Legacy version. */
    @Deprecated
    public final int legacyVersion;
    /** Version. */
    public final long version;

    public NamedVersion(String name, int version, long version2) {
        this.name = name;
        this.legacyVersion = version;
        this.version = version2;
    }

    @Override
    public final void writeToParcel(Parcel source, int flags) {
        // object header and size placeholder
        source.writeInt(0xffff4f45);
        // Placeholder for the object size, overwritten once all fields are written; position marks
        // where the body starts.
        source.writeInt(0);
        int position = source.dataPosition();

        ParcelWriter.writeString(source, 1, this.name, false);

        // write int
        int version = this.legacyVersion;
        source.writeInt(0x40002);
        source.writeInt(version);

        long longVersion = this.version;

        // The long field carries the legacy int when version is -1, so a reader gets the effective
        // version either way.
        if (longVersion == -1L) longVersion = this.legacyVersion;

        // write long
        source.writeInt(0x80003);
        source.writeLong(longVersion);

        // class end
        int size = source.dataPosition();
        // Example: if the body starts at 100 and ends at 140, objectSize is 40 and is written at
        // 96 over the placeholder, then the position returns to 140 so later writes append.
        int objectSize = size - position;
        position -= 4;
        source.setDataPosition(position);
        source.writeInt(objectSize);
        source.setDataPosition(size);
    }

    /**
     * Returns whether the given object equals this one.
     */
    @Override
    public final boolean equals(Object object) {
        boolean equal = false;

        if (object instanceof NamedVersion) {
            NamedVersion namedVersion = (NamedVersion) object;

            if ((name != null && name.equals(namedVersion.name)) || (name == null && namedVersion.name == null)) {
                long version = this.version;
                long version2 = namedVersion.version;
                long version3 = this.version;

                // Example: name "a" with legacy 3 and version -1 equals name "a" with legacy 0 and
                // version 3, since both compare as 3.
                if (version3 == -1L) version = legacyVersion;

                long version4 = namedVersion.version;

                if (version4 == -1L) version2 = namedVersion.legacyVersion;

                if (version == version2) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    /**
     * Returns the object hashcode.
     */
    @Override
    public final int hashCode() {

        long version = this.version;
        if (version == -1L) version = legacyVersion;
        // The effective version is hashed, matching equals so that equal objects hash alike.
        Object[] objects = new Object[] {name, version };

        return Arrays.hashCode(objects);
    }

    /**
     * Returns the object description.
     */
    @Override
    public final String toString() {
        TextureRenderer.ToStringHelper helper = new TextureRenderer.ToStringHelper(this, (byte) 0);

        String obj = name;
        helper.add("name", obj);

        long version = this.version;
        if (version == -1L) version = legacyVersion;

        helper.add("version", version);

        return helper.toString();
    }
}
