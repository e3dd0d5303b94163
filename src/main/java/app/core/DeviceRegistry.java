/*
 * Indexes known devices for id lookup. devicesById holds every added device by id, while three
 * lookup maps key devices by type, model and index, by type and model, and by type alone.
 * addDevices fills them from a DeviceList, assignIds registers still-unknown ids from a
 * ChannelMap, and findId and resolveId map a DeviceInfo to an id or Integer.MAX_VALUE. Public
 * methods synchronize on the registry.
 */
package app.core;

import java.util.HashMap;
import java.util.TreeMap;

public final class DeviceRegistry {

  public final TreeMap<Integer,  DeviceInfo> devicesById;
  private final HashMap<Integer, DeviceInfo>   firstByType;
  private final HashMap<Long,    DeviceInfo>    byModelType;
  private final HashMap<Long,    DeviceInfo> byTypeModelIndex;

  public DeviceRegistry() {
    this.devicesById = new TreeMap<Integer, DeviceInfo>();
    this.firstByType = new HashMap<Integer, DeviceInfo>();
    this.byModelType = new HashMap<Long,    DeviceInfo>();
    this.byTypeModelIndex = new HashMap<Long,    DeviceInfo>();
  }

  public final synchronized void clear() {
    this.devicesById.clear();
    this.firstByType.clear();
    this.byModelType.clear();
    this.byTypeModelIndex.clear();
  }

  public final synchronized int findId(DeviceInfo d) {
    // A device that already carries an id is answered directly; otherwise only an exact type,
    // model and index match counts.
    if (d.id != Integer.MAX_VALUE) {
      return d.id;
    } else {
      DeviceInfo devInfo;

      devInfo = this.byTypeModelIndex.get(
          ((long)d.index << 48) | ((long)d.type << 24) | (d.model));
      return devInfo != null ? devInfo.id: Integer.MAX_VALUE;
    }
  }

  public final synchronized int resolveId(DeviceInfo d) {
    int id;
    DeviceInfo devInfo;

    id = findId(d);
    // Falls back from the exact match to the first device registered with the same type and model,
    // then to the first with the same type.
    if (id == Integer.MAX_VALUE) {
      devInfo = this.byModelType.get(((long)d.type << 24) | (d.model));
      if (devInfo != null) {
        id = devInfo.id;
      } else {
        devInfo = this.firstByType.get(d.type);
        if (devInfo != null)
          id = devInfo.id;
        else
          id = Integer.MAX_VALUE;
      }
    }

    return id;
  }
  
  private void addDevice(DeviceInfo d) {
    DeviceInfo devInfo;

    this.devicesById.put(d.id, d);
    
    // Later devices overwrite the exact key, while the type-model and type-only entries keep the
    // first device added.
    this.byTypeModelIndex.put(((long)d.index << 48) | ((long)d.type << 24) | (d.model), d);

    devInfo = this.byModelType.get(((long)d.type << 24) | (d.model));
    if (devInfo == null) {
      this.byModelType.put(((long)d.type << 24) | (d.model), d);
    }

    devInfo = this.firstByType.get(d.type);
    if (devInfo == null) {
      this.firstByType.put(d.type, d);
    }
  }
  
  public final synchronized void addDevices(DeviceList initialDevices) {
    for (DeviceInfo d: initialDevices.items) {
      addDevice(d);
    }
  }

  public final synchronized void assignIds(ChannelMap channelMap) {
    Integer typeInt;
    int     model;
    int     type;
    int     index;
    int     maxIndex;

    for (int id: channelMap.deviceIds) {
      if (!devicesById.containsKey(id)) {
        typeInt = channelMap.deviceTypes.get(id);
        type = typeInt != null ? typeInt.intValue(): 0;
        maxIndex  = -1;
        model = 0;
        for (DeviceInfo d: this.devicesById.values()) {
          if (d.model == model && d.type == type) {
            maxIndex = Math.max(maxIndex, d.index);
          }
        }

        // New devices get model 0 and the next free index for their type: existing indexes 0 and 1
        // give 2, and none gives 0. An unknown type defaults to 0.
        index = maxIndex + 1;

        addDevice(new DeviceInfo(id, model, type, index));
      }
    }
  }

}
