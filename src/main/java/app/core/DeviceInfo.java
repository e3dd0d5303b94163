/*
 * Immutable description of a device by id, model, type and index, used as a value key with
 * field-by-field equality and hashing, a comparator and a reader/writer pair. An id of
 * Integer.MAX_VALUE means no id is assigned, as in the type-only constants built by the
 * one-argument constructor. toString and the writer then omit the id, and the reader restores it
 * when absent. An index of 0 is likewise left out on output.
 */
package app.core;

import java.util.Comparator;

public class DeviceInfo {

  public static final DeviceInfo UNTYPED = new DeviceInfo(0);
  public static final DeviceInfo TYPE_1  = new DeviceInfo(1);
  public static final DeviceInfo TYPE_5  = new DeviceInfo(5);
  /** Device keys by role: GPS (type 1), vehicle/OBD (type 5, its channels are sub-devices), none. */
  public static final DeviceInfo GPS = TYPE_1, VEHICLE = TYPE_5, NONE = UNTYPED;

  public final int id;
  public final int model;
  public final int type;
  public final int index;

  /**
   * Type-only key with no id, model 0 and index 0; for example new DeviceInfo(5) prints as
   * model=0,type=5.
   */
  public DeviceInfo(int t) {
    this(Integer.MAX_VALUE, 0, t, 0);
  }

  public DeviceInfo(int i, int m, int t, int x) {
    this.id = i;
    this.model = m;
    this.type = t;
    this.index = x;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj != null && obj.getClass() == this.getClass()) {
      DeviceInfo other = (DeviceInfo)obj;
      return
        this.id    == other.id &&
        this.model == other.model &&
        this.type  == other.type &&
        this.index == other.index;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // supplemental bit mixing as done by java.util.HashMap
    int r = id;
    // Starts from id and mixes in model, type and index in turn with the HashMap spreading steps,
    // so equal devices hash alike.
    r ^= (r >>> 20) ^ (r >>> 12);
    r = r ^ (r >>> 7) ^ (r >>> 4) ^ model;
    r ^= (r >>> 20) ^ (r >>> 12);
    r = r ^ (r >>> 7) ^ (r >>> 4) ^ type;
    r ^= (r >>> 20) ^ (r >>> 12);
    r = r ^ (r >>> 7) ^ (r >>> 4) ^ index;
    r ^= (r >>> 20) ^ (r >>> 12);
    return r ^ (r >>> 7) ^ (r >>> 4);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    if (id != Integer.MAX_VALUE) {
      sb.append("id").append("=").append(id);
      sb.append(",");
    }

    sb.append("model").append("=").append(model);
    sb.append(",");
    sb.append("type").append("=").append(type);

    if (index != 0) {
      sb.append(",");
      sb.append("index").append("=").append(index);
    }

    return sb.toString();
  }

  /**
   * Raw Comparator: both arguments must be DeviceInfo, or the casts throw ClassCastException.
   */
  public static final class DeviceComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
      DeviceInfo a = (DeviceInfo)o1;
      DeviceInfo b = (DeviceInfo)o2;

      // Orders by type, then model, then index, then id.
      return
          (a.type != b.type) ?
            Integer.compare(a.type, b.type):
          (a.model != b.model) ?
            a.model - b.model:
          (a.index != b.index) ?
            a.index - b.index:
          (a.id - b.id);
    }
  }

  public static final class DeviceReader extends Deserializer {
    @Override
    public final Object deserialize(ValueReader r) {
      // Absent fields default to the same values the writer leaves out, so written devices read
      // back equal.
      int id = r.getIntOr("id", Integer.MAX_VALUE);
      int model = r.getIntOr("model", 0);
      int type  = r.getIntOr("type", 0);
      int index = r.getIntOr("index", 0);
      return
          new DeviceInfo(id, model, type, index);
    }
  }

  public static final class DeviceWriter extends Serializer {
    @Override
    public final void serialize(Object value, ValueWriter writer) {
      DeviceInfo cm = (DeviceInfo)value;
      writer.beginObject();
      if (cm.id != Integer.MAX_VALUE)
        writer.writeIntField("id",    cm.id);
      writer.writeIntField("model", cm.model);
      writer.writeIntField("type",  cm.type);
      if (cm.index != 0)
        writer.writeIntField("index", cm.index);
      writer.endObject();
    }
  }

}
