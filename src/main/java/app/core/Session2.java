/*
 * Holds the saved state of one session fragment kept in a directory: summary values taken from
 * track statistics, video chapters indexed by filename, invalid lap timestamps and a device list.
 * The mutators set dirty when a value changes, and save writes the fragment JSON through the store
 * only while dirty is set. Videos form chains through previousChapterFilename, and a chapter's
 * start is found by walking back that chain and adding durations. The nested serializer and
 * deserializer define the JSON layout; the deserializer rebuilds the name index through addVideo
 * and cuts cycles in chapter chains.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class Session2
{
	/**
	 * Null after the no-argument constructor until load assigns it; save dereferences it.
	 */
	private BaseMapper store;
	public String directory;
	public int index;

	public boolean dirty;
	private Date timeCreated;
	public int primaryGpsDeviceIndex;

	private long lengthDistance;
	private long lengthTime;
	private Date firstTimestamp;
	private Date latestTimestamp;
	private long storageUsage;

	public long startTimestamp;
	public final List<Long> invalidLapTimestamps;
	/**
	 * Kept in step with videos: each listed video is mapped under its current filename, and
	 * addVideo and renameVideo update both together.
	 */
	public final HashMap<String,ProgramItem> videosByName;
	public final List<ProgramItem> videos;

	public final DeviceList devices;

	/**
	 * Used by the deserializer, so store and directory stay null until load fills them in.
	 */
	Session2()
	{
		this(null, null, 0);
	}
	private Session2(BaseMapper store, String directory, int index)
	{
		this.store = store;
		this.directory = directory;
		this.index = index;

		dirty = false;
		timeCreated = null;
		// Integer.MAX_VALUE and Long.MAX_VALUE mark values as unknown; getRelativeSeconds and
		// getStartTime test startTimestamp against this marker.
		primaryGpsDeviceIndex = Integer.MAX_VALUE;

		lengthDistance = Long.MAX_VALUE;
		lengthTime = Long.MAX_VALUE;
		storageUsage = Long.MAX_VALUE;

		startTimestamp = Long.MAX_VALUE;
		invalidLapTimestamps = new ArrayList<>();
		videos = new ArrayList<>();
		videosByName = new HashMap<>();

		devices = new DeviceList();
	}
	/**
	 * Marked dirty so the first save writes the file even if nothing else changes.
	 */
	public static Session2 create(BaseMapper store, String directory, int index)
	{
		Session2 s = new Session2(store, directory, index);
		s.dirty = true;
		return s;
	}

	/**
	 * While this is null, updateFromSource does nothing.
	 */
	TrackStatistics statistics;
	/**
	 * Each encoded value is compared with the stored one, and dirty is set only on a difference,
	 * so repeated calls with unchanged statistics leave the fragment clean and save skips the
	 * write.
	 */
	public final void updateFromSource()
	{
		if (statistics != null)
		{
			long newLengthDistance = UnitTable.encodeLong(statistics.getAverageSpeed());
			if (lengthDistance != newLengthDistance)
			{
				lengthDistance = newLengthDistance;
				dirty = true;
			}

			long newLengthTime = UnitTable.encodeLong(statistics.getDistance());
			if (lengthTime != newLengthTime)
			{
				lengthTime = newLengthTime;
				dirty = true;
			}

			long newFirstTimestamp = statistics.getStartTime();
			setFirstTimestamp(newFirstTimestamp);

			long newLatestTimestamp = statistics.getLatestTimestamp();
			setLatestTimestamp(newLatestTimestamp);

			long newStorageUsage = statistics.getElapsedTime();
			if (storageUsage != newStorageUsage)
			{
				storageUsage = newStorageUsage;
				dirty = true;
			}
		}
	}
	public final void setFirstTimestamp(long newFirstTimestamp)
	{
		// Long.MAX_VALUE means no timestamp and clears the stored Date. Passing 1000 while the
		// field already holds 1000 leaves dirty untouched.
		if (newFirstTimestamp != Long.MAX_VALUE)
		{
			if (firstTimestamp == null || firstTimestamp.getTime() != newFirstTimestamp)
			{
				firstTimestamp = new Date(newFirstTimestamp);
				dirty = true;
			}
		}
		else
		{
			if (firstTimestamp != null)
			{
				firstTimestamp = null;
				dirty = true;
			}
		}
	}
	private void setLatestTimestamp(long newLatestTimestamp)
	{
		if (newLatestTimestamp != Long.MAX_VALUE)
		{
			if (latestTimestamp == null || latestTimestamp.getTime() != newLatestTimestamp)
			{
				latestTimestamp = new Date(newLatestTimestamp);
				dirty = true;
			}
		}
		else
		{
			if (latestTimestamp != null)
			{
				latestTimestamp = null;
				dirty = true;
			}
		}
	}

	/**
	 * An existing linked entry is kept as the same object; only when the new item is linked too
	 * are its startTimestamp, rotation and fileSize copied over, otherwise the new item is
	 * dropped. An existing unlinked entry is replaced by the new item whatever its state.
	 */
	public final void addVideo(ProgramItem newVideo)
	{
		ProgramItem video = videosByName.get(newVideo.filename);
		if (video != null)
		{
			if (video.isLinked)
			{
				if (newVideo.isLinked)
				{
					video.startTimestamp = newVideo.startTimestamp;
					video.rotation = newVideo.rotation;
					video.fileSize = newVideo.fileSize;
					dirty = true;
				}
				return;
			}
			else
			{
				videos.remove(video);
				videosByName.remove(newVideo.filename);
			}
		}
		videos.add(newVideo);
		videosByName.put(newVideo.filename, newVideo);
		dirty = true;
	}
	/**
	 * Walks the filenames in order. Each name that is missing or unlinked gets a new item built
	 * from the previous chapter's camera, channel, folder and rotation, with
	 * previousChapterFilename pointing at that chapter. The walk then moves on from this item. For
	 * files [b, c] after a, b links back to a and c links back to b. An existing linked entry is
	 * not relinked, but the chain continues from it.
	 */
	public final void addVideoFiles(ProgramItem videoToCheck, List<String> videoFiles)
	{
		if (videoFiles == null || videoToCheck == null) return;

		for (String videoFile : videoFiles)
		{
			ProgramItem referenceVideo = videosByName.get(videoFile);
			if (referenceVideo == null || !referenceVideo.isLinked)
			{
				MessageEvent me = new MessageEvent();
				me.cameraUid = videoToCheck.cameraUid;
				me.videoChannelId = videoToCheck.videoChannelId;
				me.cameraFolder = videoToCheck.cameraFolder;
				me.filename = videoFile;
				me.rotation = videoToCheck.rotation;
				me.previousChapterFilename = videoToCheck.filename;
				ProgramItem referenceVideoToAdd = new ProgramItem(this, me, true);
				this.addVideo(referenceVideoToAdd);
				referenceVideo = referenceVideoToAdd;
			}
			videoToCheck = referenceVideo;
		}
	}
	public final void renameVideo(ProgramItem video, String cameraFolder, String filename)
	{
		// Check for already existing filename.
		ProgramItem collision = videosByName.get(filename);
		// Nothing happens when the new name is already taken or the video does not belong to this
		// session.
		if (collision == null && videos.contains(video))
		{
			String oldFilename = video.filename;
			videosByName.remove(video.filename);
			video.filename = filename;
			video.cameraFolder = cameraFolder;
			video.needsResolving = false;
			videosByName.put(filename, video);
			// Chapters that named the old file as their predecessor are repointed, so chains stay
			// connected after the rename.
			for (ProgramItem pgi : videos)
			{
				if (pgi.previousChapterFilename != null && pgi.previousChapterFilename.equals(oldFilename))
					pgi.previousChapterFilename = filename;
			}
			dirty = true;
		}
	}

	/**
	 * Start of the named video: the resolved end of its previous chapter when there is one,
	 * otherwise its own startTimestamp. If a starts at 1000 with duration 500 and b follows a, b
	 * starts at 1500. An unknown name gives Long.MAX_VALUE.
	 */
	public final long getVideoTimestamp(String name)
	{
		ProgramItem video = videosByName.get(name);
		if (video == null)
			return Long.MAX_VALUE;

		long videoTimestamp;
		if (video.previousChapterFilename != null)
		{
			videoTimestamp = resolveTimestamp(video.previousChapterFilename);
			if (videoTimestamp != Long.MAX_VALUE)
				return videoTimestamp;
		}
		videoTimestamp = video.startTimestamp;
		return videoTimestamp;
	}
	// End timestamp of the named video, following its chain of previous chapters.
	private long resolveTimestamp(String name)
	{
		ProgramItem video = videosByName.get(name);
		if (video == null)
			return Long.MAX_VALUE;

		// A zero duration stops resolution, so the caller falls back to its own startTimestamp.
		// Recursion depth equals the chain length; cycles are cut only when a fragment is
		// deserialized.
		if (video.duration == 0)
			return Long.MAX_VALUE;

		long videoTimestamp;
		if (video.previousChapterFilename != null)
		{
			videoTimestamp = resolveTimestamp(video.previousChapterFilename);
			if (videoTimestamp != Long.MAX_VALUE)
				return videoTimestamp + video.duration;
		}
		videoTimestamp = video.startTimestamp;
		return videoTimestamp + video.duration;
	}
	public final TreeSet<Integer> getVideoIndices()
	{
		// The TreeSet yields the channel ids of linked videos, sorted and without duplicates.
		TreeSet<Integer> videoIndices = new TreeSet<>();
		for (ProgramItem videoItem : videos)
		{
			if (videoItem.isLinked)
				videoIndices.add(videoItem.videoChannelId);
		}
		return videoIndices;
	}

	public static Session2 load(BaseMapper store, File directory, int index)
	{
		final String fileName = "sessionfragment.json";
		Session2 s = store.readFromFile(new File(directory, fileName), Session2.class);
		// Returns null when the store returns null for the file; loadOrCreate then builds an empty
		// dirty fragment.
		if (s == null) return null;

		// A trailing separator is added, matching the path that loadOrCreate builds.
		s.directory = directory.getAbsolutePath() + File.separator;
		s.store = store;
		s.index = index;
		return s;
	}
	public static Session2 loadOrCreate(BaseMapper store, File directory, int index)
	{
		Session2 s = load(store, directory, index);
		if (s != null) return s;

		String newDirectory = directory.getAbsolutePath() + File.separator;
		s = new Session2(store, newDirectory, index);
		s.dirty = true;
		return s;
	}
	public static final class IndexComparator implements Comparator
	{
		@Override
		public final int compare(Object a, Object b)
		{
			// Orders fragments by ascending index.
			return ((Session2)a).index - ((Session2)b).index;
		}
	}

	public final void save()
	{
		if (dirty)
		{
			dirty = false;
			final String fileName = "sessionfragment.json";
			store.writeToFile(new File(directory, fileName), this, Session2.class);
		}
	}

	/**
	 * Converts the gap from startTimestamp back to seconds with UnitTable.decodeLong, the reverse
	 * of getStartTime; NaN when either value is unknown.
	 */
	public final double getRelativeSeconds(long videoTimestamp)
	{
		return (startTimestamp == Long.MAX_VALUE || videoTimestamp == Long.MAX_VALUE) ?
			Double.NaN : UnitTable.decodeLong(videoTimestamp - startTimestamp);
	}

	/**
	 * The timestamp of a time offset into this fragment; Long.MAX_VALUE when the start or the
	 * offset is unknown.
	 */
	public final long getStartTime(double offset)
	{
		return (startTimestamp == Long.MAX_VALUE || Double.isNaN(offset)) ?
			Long.MAX_VALUE : startTimestamp + UnitTable.encodeLong(offset);
	}

	public static final class SessionSerializer extends Serializer
	{
		@Override
		public final void serialize(Object o, ValueWriter writer) throws IOException
		{
			Session2 s = (Session2)o;
			writer.beginObject();
			writer.writeIntField("version", 1);
			writer.writeIntField("primaryGpsDeviceIndex", s.primaryGpsDeviceIndex);
			writer.writeDateField("timeCreated", s.timeCreated);
			writer.writeLongField("lengthDistance", s.lengthDistance);
			writer.writeLongField("lengthTime", s.lengthTime);
			writer.writeDateField("firstTimestamp", s.firstTimestamp);
			writer.writeDateField("latestTimestamp", s.latestTimestamp);
			writer.writeLongField("storageUsage", s.storageUsage);
			// Empty arrays are left out; the deserializer then keeps its empty lists.
			if (s.invalidLapTimestamps.size() > 0)
			{
				writer.beginArray("invalidLapTimestamps");
				for (Long timestamp : s.invalidLapTimestamps)
					writer.writeLong(timestamp);
				writer.endArray();
			}
			if (s.videos.size() > 0)
			{
				writer.beginArray("videos");
				for (ProgramItem pi : s.videos)
					writer.writeValue(pi, ProgramItem.class);
				writer.endArray();
			}
			writer.writeObjectField("devices", s.devices, DeviceList.class);
			writer.endObject();
		}
	}
	public static final class SessionDeserializer extends Deserializer
	{
		@Override
		public final Object deserialize(ValueReader reader) throws IOException
		{
			// Keys missing from the JSON keep the constructor defaults: the MAX_VALUE markers and
			// null dates.
			Session2 s = new Session2();
			if (reader.has("primaryGpsDeviceIndex"))
				s.primaryGpsDeviceIndex = reader.getChild("primaryGpsDeviceIndex").getInt();
			if (reader.has("timeCreated"))
				s.timeCreated = new Date(reader.getChild("timeCreated").getLong());
			if (reader.has("lengthDistance"))
				s.lengthDistance = reader.getChild("lengthDistance").getLong();
			if (reader.has("lengthTime"))
				s.lengthTime = reader.getChild("lengthTime").getLong();
			if (reader.has("firstTimestamp"))
				s.firstTimestamp = new Date(reader.getChild("firstTimestamp").getLong());
			if (reader.has("latestTimestamp"))
				s.latestTimestamp = new Date(reader.getChild("latestTimestamp").getLong());
			if (reader.has("storageUsage"))
				s.storageUsage = reader.getChild("storageUsage").getLong();
			if (reader.has("invalidLapTimestamps"))
			{
				ValueReader in = reader.getChild("invalidLapTimestamps");
				if (in.isArray())
				{
					for (int c = 0; c < in.size(); ++c)
						s.invalidLapTimestamps.add(in.getElement(c).getLong());
				}
			}
			if (reader.has("videos"))
			{
				ValueReader vr = reader.getChild("videos");
				if (vr.isArray())
				{
					for (int c = 0; c < vr.size(); ++c)
					{
						// Each item is tied to this session and passed through addVideo, so
						// duplicate filenames merge by its rules. Because addVideo sets dirty, any
						// fragment loaded with videos comes back dirty and is rewritten on the
						// next save.
						ProgramItem pi = vr.getElement(c).read(ProgramItem.class);
						pi.session = s;
						s.addVideo(pi);
					}
				}
			}
			// From each video, previous-chapter links are followed while visited items are
			// recorded. A link that returns to an item already on the path is cut at that item.
			// For a→b→a, starting at a, the path is [a, b], the next parent is a again, and a's
			// previousChapterFilename is cleared.
			List<ProgramItem> parentChainToCheck = new ArrayList<>();
			for (ProgramItem video : s.videos)
			{
				parentChainToCheck.clear();
				parentChainToCheck.add(video);

				ProgramItem parent = s.videosByName.get(video.previousChapterFilename);
				while (parent != null)
				{
					if (parentChainToCheck.contains(parent))
					{
						// Cycle, break it.
						parent.previousChapterFilename = null;
						s.dirty = true;
						break;
					}
					parentChainToCheck.add(parent);

					parent = s.videosByName.get(parent.previousChapterFilename);
				}
			}
			// The final devices instance is kept, and its items are replaced by the loaded ones;
			// it is left empty when nothing is read.
			DeviceList deviceList = s.devices;
			DeviceList loadedDevices = reader.getObject("devices", DeviceList.class);
			deviceList.items.clear();
			if (loadedDevices != null)
				deviceList.items.addAll(loadedDevices.items);
			return s;
		}
	}
};
