/*
 * A parcelable reply carrying a version, a binder, a ConnectionResult and two booleans. Callers
 * read the binder as a ParcelableSignInOptions through getAccountAccessor, which converts it on
 * each call. writeToParcel uses a length-prefixed block whose length is backpatched once the body
 * is written. equals looks only at the connection result and the interface built from the binder.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResolveAccountResponse2 extends AbstractSafeParcelable {
	public static final Parcelable.Creator<ResolveAccountResponse2> CREATOR = new ResultCreator2();
	private final int version;
	private IBinder binder;
	private ConnectionResult connectionResult;
	private boolean resolved;
	private boolean saveAccount;
  
	ResolveAccountResponse2(int version, IBinder binder, ConnectionResult connectionResult, boolean resolved, boolean saveAccount) {
		this.version = version;
		this.binder = binder;
		this.connectionResult = connectionResult;
		this.resolved = resolved;
		this.saveAccount = saveAccount;
	}

	public final ParcelableSignInOptions getAccountAccessor() {
    	// Nothing is cached: every call converts the stored binder anew.
    	return ParcelableSignInOptions.Stub.asInterface(binder);
  	}

  	public final  ConnectionResult getConnectionResult() {
    	return connectionResult;
  	}

  	public final boolean isResolved() {
    	return resolved;
  	}

  	public final boolean isSaveAccount() {
    	return saveAccount;
  	}

  	@Override
  	public final void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(-45243);
    	// A header int, then a 0 placeholder that is overwritten with the body length at the end.
    	dest.writeInt(0);
    	int dataPosition2 = dest.dataPosition();
    	int i = this.version;
    	dest.writeInt(262145);
    	dest.writeInt(i);
    	// The binder goes out as field 2 and the connection result as field 3, between the version
    	// and the two booleans.
    	ParcelWriter.writeBinder(dest, 2, binder, false);
    	ParcelWriter.writeParcelable(dest, 3, connectionResult, flags, false);
    	boolean z = this.resolved;
    	dest.writeInt(262148);
    	// Booleans are stored as whole ints, 1 for true and 0 for false.
    	dest.writeInt(z ? 1 : 0);
    	z = this.saveAccount;
    	dest.writeInt(262149);
    	dest.writeInt(z ? 1 : 0);
    	// Goes back 4 bytes to the placeholder, writes the body length there, then restores the
    	// end position so anything written next follows this block.
    	i = dest.dataPosition();
    	dest.setDataPosition(dataPosition2 - 4);
    	dest.writeInt(i - dataPosition2);
    	dest.setDataPosition(i);
  	}

  	@Override
  	public final boolean equals(Object o) {
    	if (this != o) {
      		if (!(o instanceof ResolveAccountResponse2)) {
        		return false;
     		}
      		ResolveAccountResponse2 that = (ResolveAccountResponse2) o;
      			// Two responses that differ only in version, resolved or saveAccount compare
      			// equal.
      			if (!connectionResult.equals(that.connectionResult) ||
          			!ParcelableSignInOptions.Stub.asInterface(binder).equals(ParcelableSignInOptions.Stub.asInterface(that.binder)) ) {
        				return false;
      			}
    	}

    	return true;
  	}

}
