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

	public List<ChannelGroup> profiles;
	public Map<String,ChannelGroup> profilesById;
	public File storageDir;
	public boolean dirty;
	
	public final ChannelGroup getCurrentProfile() {
		String currentProfileUuid = (String)this.context.config.preferences.get("vehicleProfileCurrentUuid");
		ChannelGroup currentProfile = null;
		if (currentProfileUuid != null) {
			currentProfile = this.profilesById.get(currentProfileUuid);
		}
		if (currentProfile == null && this.profiles.size() > 0) {
			// fall back on first profile
			currentProfile = this.profiles.get(0);
		}
		// The default is built fresh on each call and never added to the store.
		if (currentProfile == null) {
			// no profile exists, fall back on default
			currentProfile = createDefaultProfile();
		}
		return currentProfile;
	}
	
	public final ChannelGroup createDefaultProfile() {
		ChannelGroup defaultProfile = ChannelGroup.createDefault();

		{
			List<Integer> pids = ChannelListParser.parseIntList((String)this.context.config.preferences.get("recordingObdFastChannels"));
			if (pids != null) {
				ChannelConfig2 obdFastChannelConfig = new ChannelConfig2(
						5,
						2, pids);
				// Fast and slow channel sets differ only in priority, so each gets its own packed
				// key.
				defaultProfile.selectedChannels.put(ChannelConfig2.packKey(obdFastChannelConfig.deviceId, obdFastChannelConfig.priority), obdFastChannelConfig);
			}
		}

		{
			List<Integer> pids = ChannelListParser.parseIntList((String)this.context.config.preferences.get("recordingObdSlowChannels"));
			if (pids != null) {
				ChannelConfig2 obdSlowChannelConfig = new ChannelConfig2(
						5,
						1, pids);
				defaultProfile.selectedChannels.put(ChannelConfig2.packKey(obdSlowChannelConfig.deviceId, obdSlowChannelConfig.priority), obdSlowChannelConfig);
			}
		}

		{
			String obdProtocol = (String)this.context.config.preferences.get("otherExpertObdDefaultProtocol");
			if (obdProtocol != null) {
				try {
					// A non-numeric value leaves the protocol from ChannelGroup.createDefault.
					defaultProfile.obdProtocol = Integer.valueOf(obdProtocol).intValue();
				} catch (NumberFormatException ignored) {}
			}
		}

		{
			String obdElmInit = (String)this.context.config.preferences.get("otherExpertObdAdditionalInitCommands");
			if (obdElmInit != null) {
				defaultProfile.obdElmInit = obdElmInit;
			}
		}
		return defaultProfile;
	}
	
	public final void addProfile(ChannelGroup profile) {
		// Removing first lets a profile with an existing localUuid replace the old entry, keeping
		// the list and the map in step; the replacement moves to the end of the list.
		remove(profile.localUuid);
		this.profiles.add(profile);
		this.profilesById.put(profile.localUuid, profile);
		this.dirty = true;
	}
	
	public final void remove(String localUuid) {
		ChannelGroup profileToRemove = this.profilesById.get(localUuid);
		if (profileToRemove != null) {
			this.profiles.remove(profileToRemove);
			this.profilesById.remove(localUuid);
			this.dirty = true;
		}
	}
	
	public final void load(File file) {
		FileSerializer serializer = this.context.getComponents().getSerializer();
		VehicleProfileStore profiles = serializer.readFile(file, VehicleProfileStore.class);
		// An unreadable file leaves the current profiles untouched.
		if (profiles == null) return;
		this.profiles = profiles.profiles;
		this.profilesById = profiles.profilesById;
		this.dirty = false;
	}
	
	public final void save() {
		if (!this.dirty || this.storageDir == null) return;
		if (!this.storageDir.isDirectory() && !this.storageDir.mkdirs()) return;
		
		// Cleared before writing, so another save does nothing until the next change.
		this.dirty = false;
		FileSerializer serializer = this.context.getComponents().getSerializer();
		serializer.writeFile(storageFile(this.storageDir), this, VehicleProfileStore.class);
	}

	public static File storageFile(File storageDir) {
		return new File(storageDir, "vehicle_profile_storage.json");
	}
	
	static public final class ProfileReader extends Deserializer {
		@Override public final Object read(ValueReader reader) throws IOException {
			// The context stays null here and is only used by load and save.
			VehicleProfileStore profiles = new VehicleProfileStore(null);
			for (Object channelGroup : reader.getList("profiles", ChannelGroup.class)) {
				profiles.addProfile((ChannelGroup) channelGroup);
			}
			// addProfile marks the store dirty, so a freshly read store is reset to clean here.
			profiles.dirty = false;
			return profiles;
		}
	}
	
	static public final class ProfileWriter extends Serializer {
		/**
		 * Only the list is written; the id map is rebuilt from it by ProfileReader.
		 */
		@Override public final void serialize(Object value, ValueWriter writer) throws IOException {
			VehicleProfileStore profiles = (VehicleProfileStore) value;
			writer.beginObject();
			writer.writeArray("profiles",
					profiles.profiles,
					ChannelGroup.class);
			writer.endObject();
		}
	}
}
