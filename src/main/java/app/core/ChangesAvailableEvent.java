/*
 * Parcelable event of type 4 that wraps one options value. Equality, hashing and the string form
 * all derive from that value, and writeToParcel stores it as field 3 inside an object header.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class ChangesAvailableEvent extends AbstractSafeParcelable implements TypedEvent {
    public static final Parcelable.Creator<ChangesAvailableEvent> CREATOR = new ChangesAvailableEventCreator();
    private final SpaceResult options;

    public ChangesAvailableEvent(SpaceResult options) {
        this.options = options;
    }

    @Override
    public final boolean equals(Object other) {
        // Null and exact-class checks come first, so a subclass or any other type never compares
        // equal; identity is tested only afterwards.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return TextureRenderer.objectsEqual(this.options, ((ChangesAvailableEvent) other).options);
    }

    @Override
    public final int getType() {
        return 4;
    }

    @Override
    public final int hashCode() {
        return TextureRenderer.hashCode(this.options);
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "ChangesAvailableEvent [changesAvailableOptions=%s]",
                new Object[]{this.options});
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start offset returned here is handed back to finishObjectHeader, so the two calls
        // must bracket every field write.
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeObject(dest, 3, this.options, flags, false);
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
