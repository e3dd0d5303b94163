/*
 * Mutable holder of DeviceInfo items in an ArrayList, with a reader and writer that map it to an
 * object carrying one array field, items.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceList {

  public Collection<DeviceInfo> items;

  public DeviceList() {
    items = new ArrayList<>();
  }

  public DeviceList(Collection<DeviceInfo> initialDevices) {
    this();
    // Copies the given devices into the list, so later changes to the argument collection do not
    // show here; a null argument throws.
    this.items.addAll(initialDevices);
  }

  public static final class DeviceListReader extends Deserializer {
    @Override
    public final Object deserialize(ValueReader r) throws IOException {
      DeviceList result = new DeviceList();
      List<DeviceInfo> items = r.getList("items", DeviceInfo.class);
      result.items.addAll(items);
      return result;
    }
  }

  public static final class DeviceListWriter extends Serializer {
    @Override
    public final void serialize(Object value, ValueWriter writer) throws IOException {
      DeviceList deviceList = (DeviceList)value;

      writer.beginObject();
      writer.writeArray("items", deviceList.items, DeviceInfo.class);
      writer.endObject();
    }
  }

}
