/*
 * Parcelable wrapper around a file descriptor, a binder and a token string, written as fields 2, 3
 * and 4 and rebuilt through ParcelFileHolderCreator.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class ParcelableHandle extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableHandle> CREATOR = new ParcelFileHolderCreator();
    private final ParcelFileDescriptor descriptor;
    private final IBinder binder;
    private final String token;

    /**
     * The constructor is package-private, so only code in app.core can create instances directly.
     */
    ParcelableHandle(ParcelFileDescriptor parcelFileDescriptor, IBinder iBinder, String str) {
        this.descriptor = parcelFileDescriptor;
        this.binder = iBinder;
        this.token = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        // OR-ing in 1 sets Parcelable.PARCELABLE_WRITE_RETURN_VALUE, so ParcelFileDescriptor
        // closes its descriptor after writing it.
        ParcelWriter.writeParcelable(parcel, 2, this.descriptor, i | 1, false);
        ParcelWriter.writeIBinder(parcel, 3, this.binder, false);
        ParcelWriter.writeString(parcel, 4, this.token, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
