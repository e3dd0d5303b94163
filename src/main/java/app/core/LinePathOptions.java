/*
 * Holds a map polyline's points and drawing settings, created either empty with defaults or from
 * full field values, and flattens them into a Parcel as a size-prefixed record of numbered fields.
 * addPoints grows the same list that writeToParcel later writes out as field 2.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An options class for configurable line paths. */
public final class LinePathOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LinePathOptions> CREATOR = new PolygonOptionsCreator();

    private final List<LatLng> points;
    public float width;
    public int color;
    public float zIndex;
    private boolean geodesic;
    private boolean clickable;
    private LatLngBounds2 startCap;
    private LatLngBounds2 endCap;
    private int jointType;
    private List<ParcelValue> patterns;
    private boolean visible;

    public LinePathOptions() {
        visible = true;
        width = 10.0F;
        color = -16777216;
        zIndex = 0.0F;
        geodesic = false;
        clickable = false;
        startCap = new DefaultLineCap();
        endCap = new DefaultLineCap();
        jointType = 0;
        patterns = null;
        // Points begin empty; the list is kept for the object's life and only appended to.
        points = new ArrayList();
    }

    LinePathOptions(
        List<LatLng> points,
        float width,
        int color,
        float zIndex,
        boolean visible,
        boolean geodesic,
        boolean clickable,
        LatLngBounds2 startCap,
        LatLngBounds2 endCap,
        int jointType,
        List<ParcelValue> patterns) {
        // Defaults are set first so that the null-cap checks below can fall back to
        // DefaultLineCap.
        this.visible = true;
        this.width = 10.0F;
        this.color = -16777216;
        this.zIndex = 0.0F;
        this.geodesic = false;
        this.clickable = false;
        this.startCap = new DefaultLineCap();
        this.endCap = new DefaultLineCap();
        this.jointType = 0;
        this.patterns = null;
        // The caller's list is stored itself, not copied, so later addPoints calls also change
        // that list.
        this.points = points;
        this.width = width;
        this.color = color;
        this.zIndex = zIndex;
        this.visible = visible;
        this.geodesic = geodesic;
        this.clickable = clickable;
        if (startCap != null) {
            this.startCap = startCap;
        }

        if (endCap != null) {
            this.endCap = endCap;
        }

        this.jointType = jointType;
        this.patterns = patterns;
    }

    /**
     * Appends in the iterable's order and returns this for chaining; a null iterable throws before
     * anything is added.
     */
    public final LinePathOptions addPoints(Iterable<LatLng> points) {
        Iterator<LatLng> iterator = points.iterator();

        while(iterator.hasNext()) {
            LatLng point = iterator.next();
            this.points.add(point);
        }

        return this;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Object header; the total size is patched in after all fields are written.
        dest.writeInt(-45243);
        dest.writeInt(0);
        // start marks the first byte after the placeholder, and the patch below returns to start -
        // 4 to overwrite it.
        int start = dest.dataPosition();
        ParcelWriter.writeTypedList(dest, 2, this.points, false);
        // Field headers carry the 4-byte payload size in the high half and the field id in the low half.
        dest.writeInt(262147);
        dest.writeFloat(this.width);
        dest.writeInt(262148);
        dest.writeInt(this.color);
        dest.writeInt(262149);
        dest.writeFloat(this.zIndex);
        dest.writeInt(262150);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeInt(262151);
        dest.writeInt(this.geodesic ? 1 : 0);
        dest.writeInt(262152);
        dest.writeInt(this.clickable ? 1 : 0);
        // Caps and patterns are written by ParcelWriter with their own headers, as fields 9, 10
        // and 12.
        ParcelWriter.writeParcelable(dest, 9, this.startCap, flags, false);
        ParcelWriter.writeParcelable(dest, 10, this.endCap, flags, false);
        dest.writeInt(262155);
        dest.writeInt(this.jointType);
        ParcelWriter.writeTypedList(dest, 12, this.patterns, false);
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        // The size excludes the header itself, and moving back to end afterwards lets the caller
        // keep appending.
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }
}
