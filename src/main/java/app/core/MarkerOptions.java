/*
 * Holds the settings for one map marker: position, texts, icon, anchors, flags, rotation, alpha
 * and z-index. It writes them to a parcel as numbered fields, ids 2 to 15, behind a length that is
 * patched in afterwards. The package-private constructor takes the same values back, and turns a
 * raw binder into the icon reference.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerOptions extends AbstractSafeParcelable {
   public static final Parcelable.Creator<MarkerOptions> CREATOR = new MarkerOptionsCreator();
   /**
    * By default the marker is anchored at its horizontal center and bottom edge, as fractions of
    * the icon size.
    */
   public float anchorU = 0.5F;
   public float anchorV = 1.0F;
   public LatLng position;
   private String title;
   private String snippet;
   public TypeReference icon;
   private boolean draggable;
   public boolean visible = true;
   public boolean flat = false;
   public float rotation = 0.0F;
   /**
    * By default the info window is anchored at the icon's top center.
    */
   private float infoWindowAnchorU = 0.5F;
   private float infoWindowAnchorV = 0.0F;
   public float alpha = 1.0F;
   private float zIndex;

   public MarkerOptions() {
   }

   MarkerOptions(LatLng position, String title, String snippet, IBinder iconBinder, float anchorU, float anchorV, boolean draggable, boolean visible, boolean flat, float rotation, float infoWindowAnchorU, float infoWindowAnchorV, float alpha, float zIndex) {
      this.position = position;
      this.title = title;
      this.snippet = snippet;
      // A null binder leaves the marker without a custom icon. Any other binder is wrapped through
      // ObjectWrapper.Stub.asInterface.
      if(iconBinder == null) {
         this.icon = null;
      } else {
         this.icon = new TypeReference(ObjectWrapper.Stub.asInterface(iconBinder));
      }

      this.anchorU = anchorU;
      this.anchorV = anchorV;
      this.draggable = draggable;
      this.visible = visible;
      this.flat = flat;
      this.rotation = rotation;
      this.infoWindowAnchorU = infoWindowAnchorU;
      this.infoWindowAnchorV = infoWindowAnchorV;
      this.alpha = alpha;
      this.zIndex = zIndex;
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      // Object header, followed by a length placeholder that is filled in at the end.
      out.writeInt(-45243);
      out.writeInt(0);
      // The recorded start lies after the placeholder, so the patched length counts only the field
      // bytes.
      int fieldStart = out.dataPosition();
      ParcelWriter.writeParcelable(out, 2, this.position, flags, false);
      ParcelWriter.writeString(out, 3, this.title, false);
      ParcelWriter.writeString(out, 4, this.snippet, false);
      // The icon travels as the binder behind its reference, and null is written when there is no
      // icon.
      ParcelWriter.writeIBinder(out, 5, this.icon == null?null:this.icon.reference.asBinder(), false);
      // Each field header packs the 4-byte value size into the upper 16 bits and the field id into the lower 16 bits.
      out.writeInt(262150);
      out.writeFloat(this.anchorU);
      out.writeInt(262151);
      out.writeFloat(this.anchorV);
      out.writeInt(262152);
      // Booleans go out as the ints 1 or 0 inside a four-byte field.
      out.writeInt(this.draggable ? 1 : 0);
      out.writeInt(262153);
      out.writeInt(this.visible ? 1 : 0);
      out.writeInt(262154);
      out.writeInt(this.flat ? 1 : 0);
      out.writeInt(262155);
      out.writeFloat(this.rotation);
      out.writeInt(262156);
      out.writeFloat(this.infoWindowAnchorU);
      out.writeInt(262157);
      out.writeFloat(this.infoWindowAnchorV);
      out.writeInt(262158);
      out.writeFloat(this.alpha);
      out.writeInt(262159);
      out.writeFloat(this.zIndex);
      int fieldEnd = out.dataPosition();
      // Stepping back 4 bytes from the field start lands on the zero placeholder written after the
      // header.
      out.setDataPosition(fieldStart - 4);
      // For example, if the fields span positions 8 to 120, then 112 is stored.
      out.writeInt(fieldEnd - fieldStart);
      // The position is restored to the end so that later writes append after this object.
      out.setDataPosition(fieldEnd);
   }
}
