/*
 * Builds fixed-size int records. Each starts with a four-int header: item index, the timestamp
 * split into low and high 32 bits, and a type, which is 2 for events and 1 for records. The fields
 * are appended after the header in order. Doubles are rounded to int, with NaN stored as
 * Integer.MAX_VALUE, and booleans are stored as 1 or 0.
 */
package app.core;

public final class Update {
  public DeviceInfo header;
  public int writeIndex;
  public int[] payload;

  public Update() {
  }

  private Update(DeviceInfo metrics, int itemIndex, long timestamp, int updateType, int payloadSize) {
    this.header = metrics;
    this.writeIndex = 4;
    // The payload holds payloadSize fields plus the 4 header ints, so writeIndex starts just past
    // the header.
    this.payload = new int[payloadSize + 4];
    this.payload[0] = itemIndex;
    // Splits the timestamp: 0x100000005 gives payload[1] = 5 and payload[2] = 1.
    this.payload[1] = (int) timestamp;
    this.payload[2] = (int) (timestamp >> 32);
    this.payload[3] = updateType;
  }

  public static Update createEvent(DeviceInfo metrics, int itemIndex, long timestamp, double x, double y, int eventType, boolean increment) {
    int v = 2;
    int v2 = 5;
    // Room for 5 fields: the constant 1, x, y, eventType and increment, which fill all 9 ints
    // exactly.
    Update event = new Update(metrics, itemIndex, timestamp, v, v2);
    v = 1;
    event.append(v);
    int v3 = !Double.isNaN(x) ? ((int) Math.round(x)) : Integer.MAX_VALUE;
    event.append(v3);
    int v4 = !Double.isNaN(y) ? ((int) Math.round(y)) : Integer.MAX_VALUE;
    event.append(v4);
    event.append(eventType);
    int v5 = increment ? 1 : 0;
    event.append(v5);
    return event;
  }

  public static Update createRecord(DeviceInfo cm, int id, long updateId, double a, double b, double c, double d, int duration, int updateCount, boolean flagA, int gameId, boolean flagB) {
    int v = 1;
    int v2 = 9;
    // Room for 9 fields, which the appends below fill, making 13 ints in all.
    Update update = new Update(cm, id, updateId, v, v2);
    int aInt = !Double.isNaN(a) ? ((int) Math.round(a)) : Integer.MAX_VALUE;
    update.append(aInt);
    int bInt = !Double.isNaN(b) ? ((int) Math.round(b)) : Integer.MAX_VALUE;
    update.append(bInt);
    int cInt = !Double.isNaN(c) ? ((int) Math.round(c)) : Integer.MAX_VALUE;
    update.append(cInt);
    int dInt = !Double.isNaN(d) ? ((int) Math.round(d)) : Integer.MAX_VALUE;
    update.append(dInt);
    update.append(duration);
    update.append(updateCount);
    int flagAInt = flagA ? 1 : 0;
    update.append(flagAInt);
    update.append(gameId);
    int flagBInt = flagB ? 1 : 0;
    update.append(flagBInt);
    return update;
  }

  /**
   * Writes past the end of the payload are ignored instead of throwing.
   */
  private void append(int value) {
    if (this.writeIndex < this.payload.length) {
      this.payload[this.writeIndex] = value;
      this.writeIndex++;
    }
  }
}
