/*
 * Keeps vehicle profiles (ChannelRegistry) in memory, both as an ordered list and as a map by
 * local UUID, and saves them to one JSON file. update and remove keep the two collections in step
 * and set a dirty flag. save writes only when the store is dirty and a storage directory is set,
 * while load and ProfileReader leave it clean. ProfileWriter writes only the list, and
 * ProfileReader rebuilds the map by replaying update for each profile.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleProfileStore {
	public final AppContext context;
	
	public VehicleProfileStore(AppContext context) {
		this.context = context;
		this.profiles = new ArrayList<>();
		
		this.profilesById = new HashMap<>();
	}

	public List<ChannelRegistry> profiles;
	public Map<String,ChannelRegistry> profilesById;
	public File storageDir;
	public boolean dirty;
	
	/**
	 * Looks up the UUID stored in settings, then falls back on the first profile in the list, then
	 * on a newly built default. That default is returned without being added to the store.
	 */
	public final ChannelRegistry getCurrentProfile() {
		String currentProfileUuid = (String)this.context.settings.values.get("vehicleProfileCurrentUuid");
		ChannelRegistry currentProfile = null;
		if (currentProfileUuid != null) {
			currentProfile = this.profilesById.get(currentProfileUuid);
		}
		if (currentProfile == null && this.profiles.size() > 0) {
			// fall back on first profile
			currentProfile = this.profiles.get(0);
		}
		if (currentProfile == null) {
			// no profile exists, fall back on default
			currentProfile = createDefaultProfile();
		}
		return currentProfile;
	}
	
	/**
	 * Builds on ChannelRegistry.createDefault, and each setting that is missing leaves that
	 * default part unchanged. The fast and slow channel lists both use device type 5, with
	 * priorities 2 and 1, so packPair gives them separate slots in selectedChannels.
	 */
	public final ChannelRegistry createDefaultProfile() {
		ChannelRegistry defaultProfile = ChannelRegistry.createDefault();

		{
			List<Integer> pids = ChannelListParser.parseIntList((String)this.context.settings.values.get("recordingObdFastChannels"));
			if (pids != null) {
				ChannelConfig2 obdFastChannelConfig = new ChannelConfig2(
						5,
						2, pids);
				defaultProfile.selectedChannels.put(ChannelConfig2.packPair(obdFastChannelConfig.deviceType, obdFastChannelConfig.priority), obdFastChannelConfig);
			}
		}

		{
			List<Integer> pids = ChannelListParser.parseIntList((String)this.context.settings.values.get("recordingObdSlowChannels"));
			if (pids != null) {
				ChannelConfig2 obdSlowChannelConfig = new ChannelConfig2(
						5,
						1, pids);
				defaultProfile.selectedChannels.put(ChannelConfig2.packPair(obdSlowChannelConfig.deviceType, obdSlowChannelConfig.priority), obdSlowChannelConfig);
			}
		}

		{
			String obdProtocol = (String)this.context.settings.values.get("otherExpertObdDefaultProtocol");
			if (obdProtocol != null) {
				// A protocol setting that is not numeric is ignored, so the default protocol is
				// kept.
				try {
					defaultProfile.obdProtocol = Integer.valueOf(obdProtocol).intValue();
				} catch (NumberFormatException ignored) {}
			}
		}

		{
			String obdElmInit = (String)this.context.settings.values.get("otherExpertObdAdditionalInitCommands");
			if (obdElmInit != null) {
				defaultProfile.obdElmInit = obdElmInit;
			}
		}
		return defaultProfile;
	}
	
	/**
	 * Removing first means a profile with the same UUID is replaced rather than duplicated, and
	 * the updated profile moves to the end of the list.
	 */
	public final void update(ChannelRegistry profile) {
		remove(profile.localUuid);
		this.profiles.add(profile);
		this.profilesById.put(profile.localUuid, profile);
		this.dirty = true;
	}
	
	public final void remove(String localUuid) {
		ChannelRegistry profileToRemove = this.profilesById.get(localUuid);
		if (profileToRemove != null) {
			this.profiles.remove(profileToRemove);
			this.profilesById.remove(localUuid);
			this.dirty = true;
		}
	}
	
	/**
	 * If nothing can be read, the current profiles are kept. Otherwise both collections are
	 * swapped for the ones read, while storageDir and context stay as they are.
	 */
	public final void load(File file) {
		BaseMapper serializer = this.context.getFileHelper().createResult();
		VehicleProfileStore profiles = serializer.readFromFile(file, VehicleProfileStore.class);
		if (profiles == null) return;
		this.profiles = profiles.profiles;
		this.profilesById = profiles.profilesById;
		this.dirty = false;
	}
	
	public final void save() {
		// If the directory cannot be created, the method returns with dirty still set, so a later
		// call will try again.
		if (!this.dirty || this.storageDir == null) return;
		if (!this.storageDir.isDirectory() && !this.storageDir.mkdirs()) return;
		
		// dirty is cleared before the write, so further saves are skipped until update or remove
		// changes the store again.
		this.dirty = false;
		BaseMapper serializer = this.context.getFileHelper().createResult();
		serializer.writeToFile(storageFile(this.storageDir), this, VehicleProfileStore.class);
	}

	public static File storageFile(File storageDir) {
		return new File(storageDir, "vehicle_profile_storage.json");
	}
	
	static public final class ProfileReader extends Deserializer {
		@Override public final Object deserialize(ValueReader reader) throws IOException {
			// A null context is enough here because update never reads it. If two profiles share a
			// UUID, the later one replaces the earlier.
			VehicleProfileStore profiles = new VehicleProfileStore(null);
			for (Object channelGroup : reader.getList("profiles", ChannelRegistry.class)) {
				profiles.update((ChannelRegistry) channelGroup);
			}
			// update marks the store dirty, so a freshly read store is reset to clean here.
			profiles.dirty = false;
			return profiles;
		}
	}
	
	static public final class ProfileWriter extends Serializer {
		@Override public final void serialize(Object value, ValueWriter writer) throws IOException {
			VehicleProfileStore profiles = (VehicleProfileStore) value;
			writer.beginObject();
			// profilesById is left out on purpose, since ProfileReader rebuilds it from this list.
			writer.writeArray("profiles",
					profiles.profiles,
					ChannelRegistry.class);
			writer.endObject();
		}
	}
}
