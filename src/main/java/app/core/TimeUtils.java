/*
 * Converts milliseconds to whole seconds by truncation, so 2500 becomes 2; -1 passes through.
 */
package app.core;

import java.util.regex.Pattern;

public final class TimeUtils {
   private static Pattern pattern = null;

   public static int toSeconds(final int limit) {
      return limit != -1 ? limit / 1000 : -1;
   }
}
