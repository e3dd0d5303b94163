/*
 * Rebuilds an ItemList from a parcel by reading tagged fields until the header-defined end.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.zzr;

import java.util.ArrayList;

public final class ItemListCreator2 implements Parcelable.Creator {

  @Override
  public Object createFromParcel(Parcel parcel) {
    int end = ParcelUtils.beginHeader(parcel);
    ArrayList items = null;
    int value = 0;
    while(parcel.dataPosition() < end) {
      int header = ParcelUtils.readHeader(parcel);
      // Field 2 holds the typed list and field 3 the int; unknown fields are skipped, so absent
      // ones stay null or 0.
      switch(ParcelUtils.getFieldId(header)) {
        case 2:
          items = ParcelUtils.readTypedList(parcel, header, zzr.CREATOR);
          break;
        case 3:
          value = ParcelUtils.readInt(parcel, header);
          break;
        default:
          ParcelUtils.skipField(parcel, header);
      }
    }
    // Checks that reading stopped exactly at the recorded end.
    ParcelUtils.finishHeader(parcel, end);
    return new ItemList(items, value);
  }

  @Override
  public Object[] newArray(int size) {
    return new ItemList[size];
  }

}
