/*
 * Combines a feature record with a static check of whether a uid belongs to Google Play services.
 * The record keeps a major version, a numeric id with its decimal string form, and a display name.
 * The check needs the uid to own the services package name. It then fetches a PackageInfo by
 * reflection, through class and method names built by decodeString, and accepts it when
 * GoogleSignatureVerifier approves it. The static counters lookupIndex and lookupOffset are
 * stepped throughout, and some branches test their parity.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class VersionedFeature implements Identifiable {
    public static boolean isGooglePlayServicesUid(Context context, int uid) {
        try {
            boolean result = false;
            // Any uid without the services package name returns false without reflection.
            if (com.google.android.gms.common.util.UidVerifier.uidHasPackageName(context, uid, "com.google.android.gms")) {
                int flowStep = lookupIndex + 23;
                lookupOffset = flowStep % 128;
                if (flowStep % 2 == 0) {
                }
                Object manager;
                try {
                    // A class named by a decoded string is loaded, and a no-argument method named
                    // the same way is invoked on the context; its return value becomes the target
                    // of the next call.
                    manager = Class.forName(decodeString(23, 0, '\u6fa0').intern())
                            .getMethod(decodeString(17, 23, '\0').intern(), null)
                            .invoke(context, null);
                } catch (Throwable e) {
                    // Reflection wraps the target's exception, so the cause is rethrown where
                    // present and callers see the original exception.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                PackageInfo packageInfo;
                try {
                    try {
                        Object[] args = new Object[2];
                        // The arguments are the services package name and 64, matching the
                        // looked-up method's (String, int) parameters.
                        args[1] = 64;
                        args[0] = "com.google.android.gms";
                        packageInfo = (PackageInfo) Class.forName(decodeString(33, 40, '\uf800').intern())
                                .getMethod(decodeString(14, 73, '\uea5b').intern(), String.class, int.class)
                                .invoke(manager, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Because the unwrapped cause is rethrown, a NameNotFoundException from the
                    // invoked method ends here and the check returns false.
                    return result;
                }
                com.google.android.gms.common.GoogleSignatureVerifier signatures = com.google.android.gms.common.GoogleSignatureVerifier.getInstance(context);
                if (packageInfo != null) {
                    // Approval with the false flag gives true at once; approval with the true flag
                    // also needs honorsDebugCertificates.
                    if (com.google.android.gms.common.GoogleSignatureVerifier.zzb(packageInfo, false)) {
                        result = true;
                    } else if (com.google.android.gms.common.GoogleSignatureVerifier.zzb(packageInfo, true)
                            && com.google.android.gms.common.GooglePlayServicesUtilLight.honorsDebugCertificates(context)) {
                        int checkStep = lookupOffset + 123;
                        lookupIndex = checkStep % 128;
                        // Here the result is whether the stepped counter is even, and that counter
                        // is saved into lookupIndex.
                        result = checkStep % 2 == 0;
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            // Every Throwable, checked or not, is rethrown unchanged through sneakyThrow, so no
            // throws clause is declared.
            throw sneakyThrow(t);
        }
    }

    // Builds a string from a slice of the shared lookup table
    private static String decodeString(int length, int offset, char key) {
        // Both branches of the parity test allocate a char array of the given length and start at
        // index zero.
        int entryStep = lookupOffset + 115;
        lookupIndex = entryStep % 128;
        int index;
        char[] chars;
        if (entryStep % 2 != 0) {
            chars = new char[length];
            index = 0;
        } else {
            chars = new char[length];
            index = 0;
        }
        while (index < length) {
            int loopStep = lookupOffset + 95;
            lookupIndex = loopStep % 128;
            if (loopStep % 2 == 0) {
                char[] source = lookupChars;
                long value = source[offset + index];
                long position = index;
                // Char i is the table entry at offset + i XORed with i times lookupKey and with
                // key, then truncated to 16 bits.
                chars[index] = (char) (int) (value ^ position * lookupKey ^ key);
                index++;
            } else {
                chars[index] = (char) (int) (lookupChars[offset % index] % (index + lookupKey) & key);
                index += 39;
            }
            int tailStep = lookupIndex + 95;
            lookupOffset = tailStep % 128;
        }
        return new String(chars);
    }

    private static int lookupOffset = 1;

    private static char[] lookupChars = {};

    private static int lookupIndex = 0;

    private static long lookupKey = 4412038166288317893L;
    public final int majorVersion;
    public final int numericId;
    private final String idString;
    private final String displayName;

    @Override
    public final String getId() {
        return this.idString;
    }

    @Override
    public final String getDisplayName() {
        return this.displayName;
    }

    public VersionedFeature(int majorVersion, int numericId, String displayName) {
        this.majorVersion = majorVersion;
        this.numericId = numericId;
        // The id string is the decimal form of numericId, e.g. 42 gives "42", built once and
        // returned by getId.
        this.idString = Integer.toString(numericId);
        this.displayName = displayName;
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause; the
     * RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
