/*
 * Builds and memoizes DecimalFormat instances by count of integer and decimal digits, so equal
 * counts share one instance; it also captures the default locale's decimal separator.
 */
package app.core;

import java.text.DecimalFormat;
import java.util.HashMap;

public final class DecimalFormatCache {

  private HashMap<Integer, DecimalFormat> formatCache;
  public  final char decimalSeparator;

  public DecimalFormatCache() {
    formatCache = new HashMap<Integer, DecimalFormat>();

    DecimalFormat df = new DecimalFormat("#0.0");
    decimalSeparator = df.getDecimalFormatSymbols().getDecimalSeparator();
  }

  public final DecimalFormat getFormat(int integers, int decimals) {
    // Clamping gives at least one integer digit and no negative decimal count before the key is
    // built.
    integers = Math.max(integers, 1);
    decimals = Math.max(decimals, 0);

    // Packs both counts into one key with integers in the high 16 bits: 3 and 2 give 0x00030002
    // and the pattern "#000.00".
    int key = ((integers & 0xffff) << 16) | (decimals & 0xffff);

    DecimalFormat format = formatCache.get(key);
    if (format == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("#");
      for (int i = 0; i < integers; i++)
        sb.append("0");
      if (decimals > 0) {
        sb.append(".");
        for (int i = 0; i < decimals; i++)
          sb.append("0");
      }
      format = new DecimalFormat(sb.toString());
      formatCache.put(key, format);
    }

    return format;
  }

}
