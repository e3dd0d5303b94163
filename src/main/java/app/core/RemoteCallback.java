/*
 * Defines a Binder interface with one call, deliver, carrying an int and two strings. The nested
 * stub is the receiving side: onTransact checks the interface token on transaction 1, unpacks the
 * arguments and passes them to the subclass's deliver. The nested proxy is the sending side: it
 * packs the same values in the same order and sends them as one-way transaction 1 over the wrapped
 * IBinder. Each side gets the interface descriptor from its own decodeString over a static char
 * table.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCallback extends IInterface {
    void deliver(int code, String first, String second);

    abstract class RemoteCallbackStub extends Binder implements RemoteCallback {
        // Rolling counters whose parity selects the branches below.
        private static int pos = 0;
        private static int nextPos = 1;
        // Encoded character data for decodeString.
        private static char[] encoded = {};

        public RemoteCallbackStub() {
            // Registers this object as the local implementation for the descriptor, so
            // queryLocalInterface in the same process returns it instead of a proxy.
            attachInterface(this, decodeString(true, new int[]{}, new byte[]{}).intern());
        }

        @Override
        public IBinder asBinder() {
            int counter = pos + 91;
            nextPos = counter % 128;
            if (counter % 2 == 0) {
                // Throws NullPointerException.
                int length = ((Object[]) null).length;
            }
            counter = pos + 37;
            nextPos = counter % 128;
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            int counter = pos + 39;
            nextPos = counter % 128;
            if (counter % 2 == 0) {
                // Throws NullPointerException.
                int length = ((Object[]) null).length;
            }
            // Transaction 1 reads the int and then both strings in the order
            // RemoteCallbackProxy.deliver writes them; any other order would mix up the arguments.
            switch (code) {
                case 1:
                    data.enforceInterface(decodeString(true, new int[]{}, new byte[]{}).intern());
                    deliver(data.readInt(), data.readString(), data.readString());
                    return true;
                // Answers a descriptor query with the same decoded descriptor used for the token
                // check.
                case 1598968902: // INTERFACE_TRANSACTION
                    reply.writeString(decodeString(true, new int[]{}, new byte[]{}).intern());
                    return true;
                default:
                    boolean flag;
                    try {
                        // Other codes, such as ping or dump, are left to Binder; because this
                        // override declares no checked exceptions, a RemoteException is rethrown
                        // unchecked.
                        flag = super.onTransact(code, data, reply, flags);
                    } catch (RemoteException e) {
                        throw sneakyThrow(e);
                    }
                    counter = pos + 57;
                    nextPos = counter % 128;
                    if (counter % 2 == 0) {
                        // Throws NullPointerException.
                        int length = ((Object[]) null).length;
                    }
                    return flag;
            }
        }

        /**
         * Builds a string from a slice of encoded: params gives offset, length, shift and
         * rotation, and params[5] a multiplier; a non-null bits array adds a running-difference
         * step. The steps run in fixed order: mix with bits, rotate, reverse, then shift.
         */
        static String decodeString(boolean reverse, int[] params, byte[] bits) {
            int index = 0;
            int counter = pos + 115;
            nextPos = counter % 128;
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(encoded, offset, chars, 0, length);
            if (bits != null) {
                char[] mixed = new char[length];
                char previous = '\0';
                // Each output is twice the input char plus its bit minus the previous output;
                // chars 3 and 5 with bits 1 and 0 give 7, then 10 - 7 = 3.
                for (int j = 0; j < length; j++) {
                    if (bits[j] == 1) {
                        mixed[j] = (char) ((chars[j] << 1) + 1 - previous);
                    } else {
                        mixed[j] = (char) ((chars[j] << 1) - previous);
                    }
                    previous = mixed[j];
                }
                counter = pos + 21;
                nextPos = counter % 128;
                chars = mixed;
            }
            if (rotation > 0) {
                counter = pos + 43;
                nextPos = counter % 128;
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // Rotates left by rotation places: with length 5 and rotation 2, abcde becomes
                // cdeab.
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                for (int j = 0; j < length; j++) {
                    reversed[j] = chars[length - j - 1];
                    counter = nextPos + 81;
                    pos = counter % 128;
                }
                chars = reversed;
            }
            if (shift > 0) {
                counter = pos + 53;
                nextPos = counter % 128;
                // An even counter subtracts params[2] from one char and advances by one; an odd
                // counter multiplies by params[5] and jumps 63 places, which ends the loop when
                // length is 63 or less.
                while (index < length) {
                    counter = nextPos + 55;
                    pos = counter % 128;
                    if (counter % 2 == 0) {
                        chars[index] -= params[2];
                        index++;
                        continue;
                    }
                    chars[index] *= params[5];
                    index += 63;
                }
            }
            return new String(chars);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Client side of the interface; it holds only the remote binder, plus its own static
         * counters and table.
         */
        static final class RemoteCallbackProxy implements RemoteCallback {
            private static int pos = 0;
            private static int nextPos = 1;
            // Encoded character data for decodeString.
            private static char[] encoded = {};
            /**
             * Mixed into each decoded char, scaled by the char's index.
             */
            private static long key = 6227284022385522722L;
            private IBinder remote;

            RemoteCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                int counter = nextPos + 89;
                pos = counter % 128;
                IBinder iBinder = this.remote;
                if (counter % 2 != 0) {
                    // Throws ArithmeticException.
                    int zero = 56 / 0;
                }
                counter = pos + 85;
                nextPos = counter % 128;
                if (counter % 2 == 0) {
                    // Throws NullPointerException.
                    int length = ((Object[]) null).length;
                }
                return iBinder;
            }

            @Override
            public final void deliver(int code, String first, String second) {
                int counter = pos + 5;
                nextPos = counter % 128;
                // The parcel is taken from the pool and handed back by recycle in finally, even
                // when transact fails.
                Parcel parcel = Parcel.obtain();
                try {
                    // This token must match what the stub's enforceInterface expects, or the
                    // receiving side throws SecurityException.
                    parcel.writeInterfaceToken(decodeString(52, 0, '\0').intern());
                    parcel.writeInt(code);
                    parcel.writeString(first);
                    parcel.writeString(second);
                    // One-way call.
                    this.remote.transact(1, parcel, null, 1);
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                } finally {
                    parcel.recycle();
                }
                counter = nextPos + 93;
                pos = counter % 128;
                if (counter % 2 != 0) {
                    // Throws NullPointerException.
                    int length = ((Object[]) null).length;
                }
            }

            /**
             * Each char is the table char XOR index times key XOR mask, cut to 16 bits; at index 0
             * only mask applies. Reads encoded from offset through offset + length - 1.
             */
            private static String decodeString(int length, int offset, char mask) {
                int counter = pos + 125;
                nextPos = counter % 128;
                char[] chars = new char[length];
                for (int j = 0; j < length; j++) {
                    counter = nextPos + 63;
                    pos = counter % 128;
                    chars[j] = (char) (int) (encoded[offset + j] ^ j * key ^ mask);
                }
                return new String(chars);
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
