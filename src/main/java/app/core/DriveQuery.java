/*
 * Holds a file query made of a combined filter, page token, sort order, id list, space list and
 * two flags, and writes them to a Parcel as numbered fields inside a length-prefixed object. The
 * Builder collects filters and hands them to the constructor wrapped in a single AND node,
 * together with its id list, its space set copied into a list, and both flags set to false.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DriveQuery extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DriveQuery> CREATOR = new MetadataCreator();
    private final PointParcel filter;
    private final String pageToken;
    private final SortOrder sortOrder;
    private List<String> ids;
    private boolean includeTrashed;
    private final List<DriveSpace> spaces;
    private boolean sharedOnly;
    public static final class Builder {
        private String pageToken;
        private SortOrder sortOrder;
        /**
         * MatchAllFilter instances are never stored here, because addFilter drops them.
         */
        private final List<Dispatcher2> filters = new ArrayList();
        private List<String> ids = Collections.emptyList();
        private Set<DriveSpace> spaces = Collections.emptySet();

        public final Builder addFilter(Dispatcher2 filter) {
            // Null is rejected at once rather than when build runs.
            if (filter == null) {
                throw new NullPointerException(String.valueOf("Filter may not be null."));
            } else if (!(filter instanceof MatchAllFilter)) {
                this.filters.add(filter);
                return this;
            } else {
                return this;
            }
        }

        public final DriveQuery build() {
            // this.spaces is a Set, so the private constructor is chosen and copies it into an
            // ArrayList; with no filters added the AND node gets an empty list.
            return new DriveQuery(new PointParcel(FilterOperator.AND, (Iterable) this.filters), this.pageToken, this.sortOrder, this.ids, false, this.spaces, false);
        }

        public final Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        @Deprecated
        public final Builder setPageToken(String pageToken) {
            this.pageToken = pageToken;
            return this;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Object header: magic value and a length placeholder filled in at the end
        out.writeInt(-45243);
        // Placeholder for the payload length, patched once every field has been written.
        out.writeInt(0);
        int start = out.dataPosition();
        ParcelWriter.writeParcelable(out, 1, this.filter, flags, false);
        ParcelWriter.writeString(out, 3, this.pageToken, false);
        ParcelWriter.writeParcelable(out, 4, this.sortOrder, flags, false);
        ParcelWriter.writeStringList(out, 5, this.ids, false);
        // Field 6, four bytes long
        out.writeInt(262150);
        // The boolean is written as a whole int, 1 or 0, matching the four-byte length in its
        // header.
        out.writeInt(this.includeTrashed ? 1 : 0);
        ParcelWriter.writeTypedList(out, 7, this.spaces, false);
        // Field 8, four bytes long
        out.writeInt(262152);
        out.writeInt(this.sharedOnly ? 1 : 0);
        int end = out.dataPosition();
        // Goes back to the placeholder just before start and stores the byte count of the fields
        // only, excluding the two header ints; the position is then restored so later writes
        // append after this object.
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    DriveQuery(PointParcel filter, String pageToken, SortOrder sortOrder, List<String> ids, boolean includeTrashed, List<DriveSpace> spaces, boolean sharedOnly) {
        this.filter = filter;
        this.pageToken = pageToken;
        this.sortOrder = sortOrder;
        this.ids = ids;
        this.includeTrashed = includeTrashed;
        this.spaces = spaces;
        this.sharedOnly = sharedOnly;
    }

    private DriveQuery(PointParcel filter, String pageToken, SortOrder sortOrder, List<String> ids, boolean includeTrashed, Set<DriveSpace> spaces, boolean sharedOnly) {
        // Copying lets the query keep a List while the builder holds a Set.
        this(filter, pageToken, sortOrder, ids, includeTrashed, new ArrayList(spaces), sharedOnly);
    }

    @Override
    public String toString() {
        // The id list and both flags are left out of this text.
        return String.format(Locale.US, "Query[%s,%s,PageToken=%s,Spaces=%s]", new Object[]{this.filter, this.sortOrder, this.pageToken, this.spaces});
    }

    public final Dispatcher2 getFilter() {
        return this.filter;
    }

    @Deprecated
    public final String getPageToken() {
        return this.pageToken;
    }

    public final SortOrder getSortOrder() {
        return this.sortOrder;
    }
}
