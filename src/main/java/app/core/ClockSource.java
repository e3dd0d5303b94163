/*
 * Supplies wall-clock and since-boot time through the Clock interface from one shared instance. It
 * also nests two static helpers: a response record whose toString joins its fields, and a holder
 * that lazily builds a single ContextStore on first request.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

public final class ClockSource implements Clock {

    public static final ClockSource INSTANCE = new ClockSource();

    public static Clock getInstance() {
        return INSTANCE;
    }

    @Override
    public final long currentTimeMillis() {
        // Wall-clock time, which can jump when the device clock is changed; use elapsedRealtime
        // for measuring intervals.
        return System.currentTimeMillis();
    }

    @Override
    public final long elapsedRealtime() {
        // Milliseconds since boot, counting deep sleep, so it only moves forward and fits duration
        // measurement.
        return SystemClock.elapsedRealtime();
    }

    /**
     * Private so callers go through INSTANCE or getInstance.
     */
    private ClockSource() {
    }

    public static final class ResponseInfo {

        // Rolling state, updated on every decode and toString call
        private static int cursor = 0;

        private static int mask = 1;

        private static long key = 4421026639878280293L;

        public String orderId;

        public String packageName;

        public int responseCode;

        public int statusCode;

        public String sku;

        public long timestamp;

        public String token;

        public static String decode(char[] chars) {
            int step = cursor + 1;
            mask = step % 128;
            char[] decoded = XorCipher.decrypt(key, chars);
            int next = mask + 59;
            cursor = next % 128;
            // Index 0 to 3 act as a four-char seed mixed into each later char with its offset and
            // the key; those four chars are dropped from the returned string.
            for (int i = 4; i < decoded.length; i++) {
                decoded[i] = (char) (int) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * key);
            }
            return new String(decoded, 4, decoded.length - 4);
        }

        @Override
        public final String toString() {
            int step = cursor + 35;
            mask = step % 128;
            // Joined order is responseCode, statusCode, packageName, sku, token, timestamp;
            // orderId is not included.
            String joined = TextUtils.join(decode(new char[]{}).intern(), new Object[]{Integer.valueOf(this.responseCode), Integer.valueOf(this.statusCode), this.packageName, this.sku, this.token, Long.valueOf(this.timestamp)});
            int next = mask + 103;
            cursor = next % 128;
            return joined;
        }
    }

    public static final class CacheHolder {

        public static CacheHolder INSTANCE = new CacheHolder();

        private ContextStore cache = null;

        /**
         * Synchronized so concurrent first calls still create just one store.
         */
        public final synchronized ContextStore cacheFor(Context context) {
            // Only the first call's context is used; later calls return the same store whatever
            // context they pass.
            if (cache == null) {
                // Keeping the application context avoids holding a short-lived one, falling back
                // to the given context when none is returned.
                Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                this.cache = new ContextStore(applicationContext);
            }
            return this.cache;
        }

        public static ContextStore getCache(Context context) {
            return INSTANCE.cacheFor(context);
        }
    }
}
