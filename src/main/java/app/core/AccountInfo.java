/*
 * A parcelable value that carries a version, an Account, an int of session flags and a
 * GoogleSignInAccount. writeToParcel lays the fields out in order inside a block whose length is
 * written into a reserved slot at the front once the body is done. Instances are rebuilt from a
 * parcel through CREATOR, and the public constructor always stamps version 2.
 */
package app.core;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Parcelable holding an account, session flags and a signed-in account.
 */
public final class AccountInfo extends AbstractSafeParcelable {
    /**
     * Android finds the reader of a Parcelable through this public static CREATOR field, so it has
     * to stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new SignInRequestCreator();

    private final int version;
    private final Account account;
    private final int sessionFlags;
    private final GoogleSignInAccount signInAccount;

    /**
     * Takes the version explicitly so a reader can restore whatever version a parcel holds; new
     * instances go through the public constructor instead.
     */
    AccountInfo(int version, Account account, int sessionFlags, GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.sessionFlags = sessionFlags;
        this.signInAccount = signInAccount;
    }

    /**
     * Creates an instance with version 2.
     * @param account The account being used
     * @param sessionFlags The session flags.
     */
    public AccountInfo(Account account, int sessionFlags, GoogleSignInAccount signInAccount){
        this(2, account, sessionFlags, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int i = 0;
        // Writes a header int, then a 0 placeholder for the block length; dataPosition2 marks
        // where the body begins, just after that placeholder.
        dest.writeInt(-45243);
        dest.writeInt(i);
        int dataPosition2 = dest.dataPosition();
        i = this.version;
        dest.writeInt(262145);
        dest.writeInt(i);
        ParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
        i = this.sessionFlags;
        dest.writeInt(262147);
        dest.writeInt(i);
        ParcelWriter.writeParcelable(dest, 4, this.signInAccount, flags, false);
        // Backpatches the length: with the body starting at 100 and ending at 140, 40 is written
        // at 96, over the placeholder, and the position returns to 140 so later writes follow the
        // block.
        i = dest.dataPosition();
        dest.setDataPosition(dataPosition2 - 4);
        dest.writeInt(i - dataPosition2);
        dest.setDataPosition(i);
    }

}
