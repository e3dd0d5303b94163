/*
 * Rebuilds a LinePathOptions from a parcel written as a header-delimited block of id-tagged
 * fields. createFromParcel reads the block's end position, then loops reading each field header
 * and dispatching on its id into a local, skipping ids it does not handle. It then checks that
 * reading stopped at the block end before calling the constructor. newArray supplies typed
 * LinePathOptions arrays.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class PolygonOptionsCreator implements Parcelable.Creator
{
	public final Object[] newArray( int size )
	{
		return new LinePathOptions[size];
	}

	public final Object createFromParcel( Parcel parcel )
	{
		int v = ParcelReader.readHeader( parcel );

		// Fields missing from the parcel keep these defaults: null lists and bounds, zero numbers
		// and false flags.
		ArrayList<LatLng> firstList = null;
		float firstFloat = 0.0F;
		int firstInt = 0;
		float secondFloat = 0.0F;
		boolean firstBool = false;
		boolean secondBool = false;
		boolean thirdBool = false;
		LatLngBounds2 firstLL = null;
		LatLngBounds2 secondLL = null;
		int secondInt = 0;
		ArrayList<ParcelValue> secondList = null;

		// Field order in the parcel does not matter, and a repeated id overwrites the value read
		// earlier.
		while ( parcel.dataPosition() < v )
		{
			int header = ParcelReader.readFieldHeader( parcel );
			int id = ParcelReader.getFieldId( header );

			switch ( id )
			{
				case 2:
					firstList = ParcelReader.readTypedList( parcel, header, LatLng.CREATOR );
					break;
				case 3:
					firstFloat = ParcelReader.readFloat( parcel, header );
					break;
				case 4:
					firstInt = ParcelReader.readInt( parcel, header );
					break;
				case 5:
					secondFloat = ParcelReader.readFloat( parcel, header );
					break;
				case 6:
					firstBool = ParcelReader.readBoolean( parcel, header );
					break;
				case 7:
					secondBool = ParcelReader.readBoolean( parcel, header );
					break;
				case 8:
					thirdBool = ParcelReader.readBoolean( parcel, header );
					break;
				case 9:
					firstLL = ParcelReader.readTypedObject( parcel, header, LatLngBounds2.CREATOR );
					break;
				case 10:
					secondLL = ParcelReader.readTypedObject( parcel, header, LatLngBounds2.CREATOR );
					break;
				case 11:
					secondInt = ParcelReader.readInt( parcel, header );
					break;
				case 12:
					secondList = ParcelReader.readTypedList( parcel, header, ParcelValue.CREATOR );
					break;
				default:
					// Unknown ids are skipped using the length in their header, so they do not
					// stop the loop.
					ParcelReader.skipField( parcel, header );
			}
		}

		ParcelReader.checkHeaderEnd( parcel, v );

		return new LinePathOptions( firstList, firstFloat, firstInt, secondFloat, firstBool, secondBool, thirdBool, firstLL, secondLL, secondInt, secondList );
	}
}
