/*
 * Immutable key naming one channel of a device: a DeviceInfo selector, an optional sub-device id
 * and a channel id, with value equality, a mixed hash, a readable form and a reader/writer pair.
 * Integer.MAX_VALUE in subDeviceId marks the sub-device as absent, and toString and the writer
 * then leave it out. The reader restores MAX_VALUE when the field is missing, so a written channel
 * reads back equal.
 */
package app.core;

import java.io.IOException;

public class DeviceChannel {

  public static final DeviceChannel DEFAULT = new DeviceChannel(DeviceInfo.UNTYPED, 0);

  public final DeviceInfo deviceSelector;
  public final int        subDeviceId;
  public final int        channelId;

  public DeviceChannel(DeviceInfo deviceSelector, int channelId) {
    this(deviceSelector, Integer.MAX_VALUE, channelId);
  }

  public DeviceChannel(DeviceInfo deviceSelector, int subDeviceId, int channelId) {
    // A null selector becomes DeviceInfo.UNTYPED, so later methods can dereference deviceSelector
    // without a check.
    this.deviceSelector = deviceSelector == null ? DeviceInfo.UNTYPED: deviceSelector;
    this.subDeviceId    = subDeviceId;
    this.channelId      = channelId;
  }

  /**
   * Returns this when the selector already carries deviceId; otherwise it copies the selector with
   * the new id, keeping model, type and index, and builds a new channel with the same sub-device
   * and channel.
   */
  public final DeviceChannel withDeviceId(int deviceId) {
    if (deviceSelector.id != deviceId) {
      DeviceInfo ds = deviceSelector.id != deviceId
          ? new DeviceInfo(deviceId, deviceSelector.model, deviceSelector.type, deviceSelector.index)
          : deviceSelector;
      return new DeviceChannel(ds, subDeviceId, channelId);
    } else
      return this;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj != null && obj.getClass() == this.getClass()) {
      DeviceChannel other = (DeviceChannel)obj;
      return
        this.deviceSelector.equals(other.deviceSelector) &&
        this.subDeviceId    ==     other.subDeviceId     &&
        this.channelId      ==     other.channelId;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // supplemental bit mixing as done by java.util.HashMap
    int result = Hasher.hash(this.deviceSelector) ^ this.subDeviceId;
    // Folds the selector hash and sub-device id first, then mixes in channelId, so each field is
    // spread before the next is XORed in.
    result ^= (result >>> 20) ^ (result >>> 12);
    result = result ^ (result >>> 7) ^ (result >>> 4) ^ this.channelId;
    result ^= (result >>> 20) ^ (result >>> 12);
    return result ^ (result >>> 7) ^ (result >>> 4);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("deviceSelector").append("=");
    sb.append("{").append(deviceSelector.toString()).append("}");
    sb.append(",");

    if (subDeviceId != Integer.MAX_VALUE) {
      sb.append("subDeviceId").append("=").append(subDeviceId);
      sb.append(",");
    }

    sb.append("channelId").append("=").append(channelId);

    return sb.toString();
  }

  public static final class DeviceChannelReader extends Deserializer {
    @Override
    public final Object deserialize(ValueReader r) throws IOException {
      DeviceInfo deviceSelector = r.getObject("deviceSelector", DeviceInfo.class);
      // Missing fields fall back to MAX_VALUE, meaning no sub-device, and to channel 0.
      int        subDeviceId = r.getIntOr("subDeviceId", Integer.MAX_VALUE),
                 channelId   = r.getIntOr("channelId", 0);
      return
          new DeviceChannel(deviceSelector, subDeviceId, channelId);
    }
  }

  public static final class DeviceChannelWriter extends Serializer {
    @Override
    public final void serialize(Object value, ValueWriter writer) throws IOException {
      DeviceChannel cm = (DeviceChannel)value;
      writer.beginObject();
      writer.writeObjectField("deviceSelector", cm.deviceSelector, DeviceInfo.class);
      if (cm.subDeviceId != Integer.MAX_VALUE)
        writer.writeIntField("subDeviceId", cm.subDeviceId);
      writer.writeIntField("channelId", cm.channelId);
      writer.endObject();
    }
  }

}
