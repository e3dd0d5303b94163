package app.core;

/**
 * A download from a source URL to a target file, with its status and progress.
 * <p>
 * The nested serializer and deserializer write and read it field by field.
 */
public class DownloadTask
{
	public String id;
	public String targetFilename;
	public String targetStorageId;
	public String sourceUrl;

	public int type;
	public int status;
	public int failureReason;
	private int retryCount;

	public boolean prioritiseWifi;

	private float progressFraction = Float.NaN;
	public long bytesCompleted;
	/**
	 * Long.MAX_VALUE means the length is unknown, and progress then falls back to the stored
	 * fraction.
	 */
	public long length = Long.MAX_VALUE;

	private DownloadTask() {}

	/**
	 * Creates a task for the given source and target; the type is always set to 1.
	 */
	public static DownloadTask create(
		final int type,
		final String url,
		final String target,
		final String storeTarget,
		final boolean prioritiseWifi)
	{
		final DownloadTask task = new DownloadTask();

		task.type = 1;
		task.sourceUrl = url;
		task.targetFilename = target;
		task.targetStorageId = storeTarget;
		task.prioritiseWifi = prioritiseWifi;
		return task;
	}

	/**
	 * Returns the completed fraction from the byte counts, else the stored fraction, else 0.
	 */
	public final float getProgress()
	{
		// For example, 250 of 1000 bytes gives 0.25. A length of 0 or an unknown length uses the
		// stored fraction, and a NaN fraction gives 0.
		return this.length != Long.MAX_VALUE && this.length > 0
			? bytesCompleted / (float)length
			: !Float.isNaN(progressFraction) ? progressFraction : 0f;
	}

	/**
	 * Checks whether a known length or a stored fraction is available.
	 */
	public final boolean hasProgress()
	{
		return this.length != Long.MAX_VALUE && this.length > 0
			|| !Float.isNaN(progressFraction);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
			return true;

		// Identity is id, sourceUrl and type, and two nulls count as equal. Status and progress
		// are ignored. hashCode uses the same three fields, so keep them in step.
		return obj != null
			&& obj.getClass() == this.getClass()
			&& ((id != null && ((DownloadTask)obj).id != null)
				? (id.equals(((DownloadTask)obj).id))
				: (id == null && ((DownloadTask)obj).id == null)
			)
			&& ((sourceUrl != null && ((DownloadTask)obj).sourceUrl != null)
				? (sourceUrl.equals(((DownloadTask)obj).sourceUrl))
				: (sourceUrl == null && ((DownloadTask)obj).sourceUrl == null)
			)
			&& type == ((DownloadTask)obj).type;
	}

	@Override
	public int hashCode()
	{
		int hash = Hasher
			.combine(Hasher.hash(id), sourceUrl) ^ type;

		// spread the higher bits into the lower ones
		hash ^= (hash >>> 20) ^ (hash >>> 12);
		return hash ^ (hash >>> 7) ^ (hash >>> 4);
	}

	/**
	 * Writes a {@link DownloadTask} field by field.
	 */
	public static final class DownloadTaskSerializer extends Serializer
	{
		@Override
		public final void serialize(final Object o, final ValueWriter writer)
		{
			final DownloadTask item = (DownloadTask)o;

			// type and progressFraction are not written, so a read task has type 0 and gets its
			// progress only from byte counts.
			writer.beginObject();
			writer.writeStringField("id", item.id);
			writer.writeStringField("targetFilename", item.targetFilename);
			writer.writeStringField("targetStorageId", item.targetStorageId);
			writer.writeStringField("sourceUrl", item.sourceUrl);
			writer.writeIntField("status", item.status);
			writer.writeIntField("failureReason", item.failureReason);
			writer.writeLongField("bytesCompleted", item.bytesCompleted);
			writer.writeLongField("length", item.length);
			writer.writeIntField("retryCount", item.retryCount);
			writer.writeBooleanField("prioritiseWifi", item.prioritiseWifi);
			writer.endObject();
		}
	}

	/**
	 * Reads a {@link DownloadTask} field by field.
	 */
	public static final class DownloadTaskDeserializer extends Deserializer
	{
		@Override
		public final Object deserialize(final ValueReader reader)
		{
			final DownloadTask item = new DownloadTask();

			// A missing id or url reads as an empty string rather than null, and equals treats ""
			// and null as different.
			item.id = reader.getStringOr("id", "");
			item.targetFilename = reader.getStringOr("targetFilename", "");
			item.targetStorageId = reader.getStringOr("targetStorageId", null);
			item.sourceUrl = reader.getStringOr("sourceUrl", "");
			item.status = reader.getIntOr("status", 0);
			item.failureReason = reader.getIntOr("failureReason", 0);
			item.bytesCompleted = reader.getLongOr("bytesCompleted", 0L);
			// A missing length stays MAX_VALUE, which means unknown, not zero.
			item.length = reader.getLongOr("length", Long.MAX_VALUE);
			item.retryCount = reader.getIntOr("retryCount", 0);
			item.prioritiseWifi = reader.getBooleanOr("prioritiseWifi", false);
			return item;
		}
	}
}
