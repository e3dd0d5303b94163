/*
 * Parcelable value holding a count, an enabled flag and a list of DriveSpace entries.
 * writeToParcel writes them as fields 2, 3 and 4 inside a header block, and SpaceResultCreator
 * reads those same ids back, so the numbering must stay in step in both classes. equals and
 * hashCode both go through HashUtils over the same three fields.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveSpace;

import java.util.List;

public final class SpaceResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SpaceResult> CREATOR;
    private final int count;
    private final boolean enabled;
    private final List<DriveSpace> spaces;

    SpaceResult( int count, boolean enabled, List<DriveSpace> spaces) {
        super();
        this.count = count;
        this.enabled = enabled;
        this.spaces = spaces;
    }

    static {
        CREATOR = new SpaceResultCreator();
    }

    @Override
    public final boolean equals(java.lang.Object obj) {
        boolean val = true;
        // Requires the exact same runtime class, so null or any other type compares unequal; an
        // identical reference skips the field checks.
        if (obj != null && obj.getClass() == this.getClass()) {
            if (obj != this) {
                SpaceResult result = (SpaceResult) obj;
                if (!(HashUtils.objectsEqual(this.spaces, result.spaces) && this.count == result.count && this.enabled == result.enabled)) {
                    val = false;
                }
            }
        } else {
            val = false;
        }
        return val;
    }

    @Override
    public final int hashCode() {
        return HashUtils.hashCode(this.spaces, this.count, this.enabled);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned position marks the block start, and finishHeader needs it to complete the
        // header once all fields are written.
        int i1 = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeInt(dest, 2, this.count);
        ParcelWriter.writeBoolean(dest, 3, this.enabled);
        ParcelWriter.writeTypedList(dest, 4, this.spaces, false);
        ParcelWriter.finishHeader(dest, i1);
    }
}
