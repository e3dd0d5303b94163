/*
 * Parcelable wrapper pairing a SegmentInfo with a version number, written in a header-framed
 * layout where field 1 holds the version and field 2 the nested parcelable.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class Segment2 extends SafeParcelBase {

    public static final Parcelable.Creator<Segment2> CREATOR = new ItemParcelCreator();

    Segment2(final int version, final SegmentInfo info) {
        this.version = version;
        this.result = info;
    }

    public Segment2(final SegmentInfo info) {
        // The public constructor always uses version 1.
        this(1, info);
    }

    private final int version;
    private final SegmentInfo result;

    @Override
    public final void writeToParcel(final Parcel out, final int flags) {
        final int token = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, version);
        ParcelWriter.writeParcelable(out, 2, result, flags, false);
        // The token returned by beginHeader must be passed back here to close that same header.
        ParcelWriter.endHeader(out, token);
    }
}
