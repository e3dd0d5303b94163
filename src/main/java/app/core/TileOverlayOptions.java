package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/** The options for a tile overlay, which manages the appearance of map tiles. */
public final class TileOverlayOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TileOverlayOptions> CREATOR = new TileOverlayOptionsCreator();

    public  RemoteTiles tileProvider;
    public ItemFactory tileProviderStub;
    private boolean visible;
    public float zIndex;
    private boolean fadeIn;
    private float transparency;

    /**
     * tileProvider is left null, and zIndex and transparency default to 0.
     */
    public TileOverlayOptions() {
        visible = true;
        fadeIn = true;
        transparency = 0;
    }


    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Object header; the total size is patched in after all fields are written.
        dest.writeInt(-45243);
        dest.writeInt(0);
        int start = dest.dataPosition();
        // tileProvider must be set before writing. The default constructor leaves it null, which
        // makes this call throw NullPointerException.
        ParcelWriter.writeIBinder(dest, 2, tileProvider.asBinder(), false);
        // Field headers carry the 4-byte payload size in the high half and the field id in the low half.
        dest.writeInt(262147);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(262148);
        dest.writeFloat(zIndex);
        dest.writeInt(262149);
        dest.writeInt(fadeIn ? 1 : 0);
        dest.writeInt(262150);
        dest.writeFloat(transparency);
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    /**
     * Defaults are set first, then replaced by the parcel values.
     */
    TileOverlayOptions(IBinder tileProviderBinder, boolean visible, float zIndex, boolean fadeIn, float transparency) {
        this.visible = true;
        this.fadeIn = true;
        this.transparency = 0.0F;
        tileProvider = TileProviderStub.asInterface(tileProviderBinder);

        // The adapter exists only when the binder yields a provider, so tileProviderStub is null
        // exactly when tileProvider is null.
        tileProviderStub = tileProvider == null ? null : new TileProviderAdapter(this);

        this.visible = visible;
        this.zIndex = zIndex;
        this.fadeIn = fadeIn;
        this.transparency = transparency;
    }
}
