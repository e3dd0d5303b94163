/*
 * Answers whether the device offers Bluetooth and Bluetooth Low Energy, and builds the scanner,
 * advertiser and UUID objects that BluetoothFactory exposes. The constructor captures the context
 * and the default adapter once, and every factory method passes these on. Both feature checks
 * return false right away when the adapter is null. Otherwise each check gets a class name and a
 * method name from decode, invokes that method reflectively on the context, casts the result to
 * PackageManager and asks it for a system feature. An index error from decode counts as the
 * feature being absent; any other failure is rethrown unchecked through sneakyThrow, unwrapped to
 * its cause when it has one.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/** Facade for Bluetooth-related operations. */
public final class BluetoothFacade implements BluetoothFactory {
    /**
     * Null when the device has no Bluetooth adapter; the feature checks test this first, and the
     * advertiser receives the value unchanged.
     */
    public final BluetoothAdapter bluetoothAdapter;
    private final Context context;

    public BluetoothFacade(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public final BluetoothScanner createScanner(BluetoothScanner.ScanCallback callback) {
        return new BleScanner(context, callback);
    }

    @Override
    public final boolean hasBleFeature() {
        boolean ok = false;
        // BLE needs an adapter and API level 18 or later; otherwise ok stays false and no
        // reflection runs.
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= 18) {
            Class<?> cls = null;
            Object obj = null;
            try {
                cls = Class.forName(decode(true, new int[]{}, new byte[]{}).intern());
                // The named method is called on the context with no arguments, and its result must
                // be a PackageManager for the cast below to succeed.
                obj = cls.getMethod(decode(true, new int[]{}, new byte[]{}).intern(), (Class[]) null).invoke(this.context, (Object[]) null);
            } catch (Throwable th) {
                // The decoder's tables are empty in this source, so the lookup fails: the feature
                // then counts as absent, as without an adapter.
                if (th instanceof ArrayIndexOutOfBoundsException) {
                    return false;
                }
                // Method.invoke wraps an exception thrown by the target in
                // InvocationTargetException, so the underlying cause is rethrown instead of the
                // wrapper.
                if (th.getCause() != null) {
                    throw sneakyThrow(th.getCause());
                }
                throw sneakyThrow(th);
            }
            if (((PackageManager) obj).hasSystemFeature("android.hardware.bluetooth_le")) {
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public final boolean hasBluetoothFeature() {
        boolean ok = false;
        if (this.bluetoothAdapter != null) {
            Class<?> cls = null;
            Object obj = null;
            try {
                cls = Class.forName(decode(true, new int[]{}, new byte[]{}).intern());
                obj = cls.getMethod(decode(true, new int[]{}, new byte[]{}).intern(), (Class[]) null).invoke(this.context, (Object[]) null);
            } catch (Throwable th) {
                // The decoder's tables are empty in this source, so the lookup fails: the feature
                // then counts as absent, as without an adapter.
                if (th instanceof ArrayIndexOutOfBoundsException) {
                    return false;
                }
                if (th.getCause() != null) {
                    throw sneakyThrow(th.getCause());
                }
                throw sneakyThrow(th);
            }
            if (((PackageManager) obj).hasSystemFeature("android.hardware.bluetooth")) {
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public final Uuid parseUuid(String idString) {
        // A null string gives null; a malformed one makes UUID.fromString throw
        // IllegalArgumentException.
        return idString != null ? new UuidWrapper(UUID.fromString(idString)) : null;
    }

    @Override
    public final ScanController createAdvertiser(ScanController.ScanResultListener callback) {
        return new BluetoothScanner2(this.context, this.bluetoothAdapter, callback);
    }

    private static char[] encodedChars = {};

    // Decodes a string from a slice of the packed character table.
    private static String decode(boolean reverse, int[] params, byte[] bits) {
        // params needs at least four entries, and bits, when given, at least length entries; a
        // shorter array throws ArrayIndexOutOfBoundsException, which the feature checks turn into
        // false.
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(encodedChars, offset, chars, 0, length);
        if (bits != null) {
            char[] decoded = new char[length];
            char previous = 0;
            for (int i = 0; i < length; i++) {
                if (bits[i] == 1) {
                    // Each output char is twice the stored char plus its bit, minus the previous
                    // output char, so every char depends on the one decoded before it.
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
            chars = decoded;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            // Moves the first rotation chars to the end: with length 5 and rotation 2, abcde
            // becomes cdeab.
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = chars[length - i - 1];
            }
            chars = reversed;
        }
        // The shift is subtracted from each char last, after rotation and reversal.
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                chars[i] -= params[2];
            }
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables pass without a throws clause. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) to end a
        // branch.
        throw (T) thrown;
    }
}
