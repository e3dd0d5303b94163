package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The channels a gauge setting can pick from, handed between screens as JSON.
 */
public class ChannelSelectorList {

  public Collection<DeviceChannel> items;

  public ChannelSelectorList() {
    items = new ArrayList<>();
  }

  public ChannelSelectorList(Collection<DeviceChannel> items) {
    this.items = items;
  }

  public static final class Reader extends Deserializer {
    @Override
    public final Object deserialize(ValueReader r) throws IOException {
      ChannelSelectorList result = new ChannelSelectorList();
      List<DeviceChannel> items = r.getList("items", DeviceChannel.class);
      result.items.addAll(items);
      return result;
    }
  }

  public static final class Writer extends Serializer {
    @Override
    public final void serialize(Object value, ValueWriter writer) throws IOException {
      ChannelSelectorList list = (ChannelSelectorList)value;

      writer.beginObject();
      writer.writeArray("items", list.items, DeviceChannel.class);
      writer.endObject();
    }
  }

}
