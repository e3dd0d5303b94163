/*
 * Writes a recording session out as comma-separated text: a block of session metadata lines, one
 * header row, then one row per sample. The constructor builds the ordered column list, either a
 * fixed set when formatVersion is 1 or a set discovered from the channels the track sessions
 * actually carry, deduplicated and sorted. prepareLayer turns that list into a channel request for
 * a track session and stores on each column the resolved device index, which writeSample then uses
 * to fetch the value bucket for each cell. writeHeader and writeSample walk the same list in the
 * same order, so header names and cells line up. Position columns share an origin fixed on the
 * first valid coordinate pair, and format 1 timestamps share an offset fixed on the first timed
 * row, so both results depend on which sample arrives first.
 */
package app.core;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Exports session data into CSV file format.
 */

public final class CsvLogExporter extends AbstractCsvExporter {

	/**
	 * Value 1 selects the fixed column layout; any other value selects the dynamic layout, and
	 * values above 1 also add a Format line to the header.
	 */
	private int formatVersion;
	private final RecordingSession sessionData;
	final CameraDateFormat info;
	/**
	 * Character code 44 is a comma; it separates cells in metadata lines, the header row and every
	 * sample row.
	 */
	private final char separator;
	private final String lineEnd;
	// Zero point coordinates for position calculation.
	private GeoCoordinate origin;
	/**
	 * NaN means not yet computed; the first format 1 timestamp cell sets it, and every later row
	 * reuses it, so all rows measure time from the same midnight.
	 */
	private double timeOffset;
	/**
	 * The order of this list is the CSV column order; writeHeader and writeSample both iterate it,
	 * and prepareLayer writes each entry's sourceIndex.
	 */
	private final List<SensorMapping> columnAdapters;

	public CsvLogExporter(final AppContext context, final RecordingSession data,
		final RecordingSession2 layer,
		final long width,
		final boolean startMode,
		final int operation) {
		super(data, layer, 120000L, startMode);
		formatVersion = operation;
		sessionData = data;
		info = new CameraDateFormat(context, new TelemetryLabels(context));
		separator = 44;
		lineEnd = "\r\n";
		origin = null;
		timeOffset = Double.NaN;
		// Pinning the decimal separator and minus sign keeps numbers readable as CSV regardless of
		// the default locale, which a plain DecimalFormatSymbols would otherwise follow.
		final DecimalFormatSymbols syms = new DecimalFormatSymbols();
		syms.setDecimalSeparator('.');
		syms.setMinusSign('-');
		columnAdapters = new ArrayList<>();
		// Fixed layout: every column pins its device type, channel, unit code and number format;
		// entries with a null name take their label from the channel id inside the SensorMapping
		// constructor.
		if (formatVersion == 1) {
			addColumn(new SensorMapping("Lap #", ColumnType.Lap, DeviceInfo.NONE, Integer.MAX_VALUE, 0, 0, false, false,
				new DecimalFormat("#0", syms)));
			addColumn(new SensorMapping("Timestamp", ColumnType.Timestamp, DeviceInfo.GPS, Integer.MAX_VALUE, 20, 1, true, false,
				new DecimalFormat("#0.000", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 2, 7, true, false,
				new DecimalFormat("#0.000", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 2, 5, true, false,
				new DecimalFormat("#0.000000", syms)));
			addColumn(new SensorMapping("Locked satellites", ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 30002, 0, false,
				false, new DecimalFormat("#0", syms)));
			addColumn(new SensorMapping("Latitude", ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 44, 30, true, false,
				new DecimalFormat("#0.0000000", syms)));
			addColumn(new SensorMapping("Longitude", ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 45, 30, true, false,
				new DecimalFormat("#0.0000000", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 4, 12, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 4, 9, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 4, 10, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 5, 7, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping(null, ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 6, 20, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping("Longitudinal Acceleration", ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 8, 25, true,
				false, new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping("Lateral Acceleration", ColumnType.FloatChannel, DeviceInfo.GPS, Integer.MAX_VALUE, 7, 25, true,
				false, new DecimalFormat("#0.00", syms)));
			// Both position columns name channel 44 or 45 as their channel, but writeSample reads
			// latitude and longitude directly from the bucket whatever the channel is.
			addColumn(new SensorMapping("X-position", ColumnType.PositionX, DeviceInfo.GPS, Integer.MAX_VALUE, 44, 7, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping("Y-position", ColumnType.PositionY, DeviceInfo.GPS, Integer.MAX_VALUE, 45, 7, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping("RPM", ColumnType.FloatChannel, DeviceInfo.VEHICLE, 10024, 10024, 16, true, false,
				new DecimalFormat("#0.00", syms)));
			addColumn(new SensorMapping("Throttle Position", ColumnType.FloatChannel, DeviceInfo.VEHICLE, 10025, 10025, 13, true, false,
				new DecimalFormat("#0.00", syms)));
			// Trap name has no formatter; writeSample writes the level name through quote instead.
			addColumn(new SensorMapping("Trap name", ColumnType.TrapName, DeviceInfo.NONE, Integer.MAX_VALUE, 0, 0, false, false, null));
		} else {
			// Time has a null formatter and channel 20, so the SensorMapping constructor picks a
			// format from channel 20's primary unit type.
			addColumn(new SensorMapping("Time", ColumnType.Timestamp, DeviceInfo.NONE, Integer.MAX_VALUE, 20, 1, true, false, null));
			addColumn(new SensorMapping("Session fragment #", ColumnType.SessionFragmentId, DeviceInfo.NONE, Integer.MAX_VALUE, 0, 0, false,
				false, new DecimalFormat("#0", syms)));
			addColumn(new SensorMapping("Lap #", ColumnType.Lap, DeviceInfo.NONE, Integer.MAX_VALUE, 0, 0, false, false,
				new DecimalFormat("#0", syms)));
			addColumn(new SensorMapping("Trap name", ColumnType.TrapName, DeviceInfo.NONE, Integer.MAX_VALUE, 0, 0, false, false, null));
			final List<TrackSession> currentSession;
			// Exporting one segment limits column discovery to that segment. Otherwise every
			// track session of the feed contributes columns.
			if (firstSegment != null) {
				currentSession = Collections.singletonList(firstSegment);
			} else {
				currentSession = sessionData.getTracks(true, true, false, true);
			}
			// Device types are chosen once for all sessions; each type is then resolved to a
			// concrete device id separately per track session below.
			final Collection<DeviceInfo> usedChannels = ChannelFilter.Selector2.select(currentSession,
				FieldOrder.orderedIds);
			for (final TrackSession trackSession : currentSession) {
				final ChannelMap sessionColumns = trackSession.currentReading;
				// A track session without a current reading contributes no columns.
				if (sessionColumns == null) {
					continue;
				}
				final int yDevice = trackSession.threshold;
				for (final DeviceInfo mainType : usedChannels) {
					final int deviceId = trackSession.summary.resolveId(mainType);
					// Only the device matching the track session's threshold is high priority. Columns
					// from other devices get the source suffix in their header.
					final boolean highPriority = deviceId == yDevice;
					final Map<Long, ChannelMap.ChannelEntry> currentSensorData = sessionColumns.entriesFor(deviceId,
						Integer.MAX_VALUE);
					final Collection<ChannelMap.ChannelEntry> channels = currentSensorData == null ? null
						: currentSensorData.values();
					if (channels == null) {
						continue;
					}
					for (final ChannelMap.ChannelEntry channelInfo : channels) {
						// Channel 44 yields two columns, the raw Latitude in unit 30 and a
						// Y-position in unit 7, and is then skipped so no generic column is added
						// for it.
						if (channelInfo.channelId == 44) {
							addColumn(new SensorMapping("Latitude",
								ColumnType.FloatChannel,
								mainType,
								channelInfo.subDeviceId,
								channelInfo.channelId,
								30,
								true,
								!highPriority,
								null));
							addColumn(new SensorMapping("Y-position",
								ColumnType.PositionY,
								mainType,
								channelInfo.subDeviceId,
								channelInfo.channelId,
								7,
								true,
								!highPriority,
								new DecimalFormat("#0.000", syms)));
							continue;
						}
						// Channel 45 likewise yields Longitude plus X-position.
						if (channelInfo.channelId == 45) {
							addColumn(new SensorMapping("Longitude",
								ColumnType.FloatChannel,
								mainType,
								channelInfo.subDeviceId,
								channelInfo.channelId,
								30,
								true,
								!highPriority,
								null));
							addColumn(new SensorMapping("X-position",
								ColumnType.PositionX,
								mainType,
								channelInfo.subDeviceId,
								channelInfo.channelId,
								7,
								true,
								!highPriority,
								new DecimalFormat("#0.000", syms)));
							continue;
						}
						// Channels 1 and 3 never get a column, and channel 2 only when it comes
						// from the high-priority device.
						if (channelInfo.channelId == 1) {
							continue;
						}
						if (channelInfo.channelId == 3) {
							continue;
						}
						if (!highPriority) {
							if (channelInfo.channelId == 2) {
								continue;
							}
						}
						// Channel 15 is dropped for any entry that names a specific sub-device.
						if (channelInfo.subDeviceId != Integer.MAX_VALUE) {
							if (channelInfo.channelId == 15) {
								continue;
							}
						}
						// Channel ids with the top bit set, that is negative ints, never get a
						// column.
						if ((channelInfo.channelId & 0x80000000) != 0) {
							continue;
						}
						// Unit 0 here makes the SensorMapping constructor pick the default unit
						// for the channel's unit type.
						final String channelName = info.formatDeltaLabel(channelInfo.channelId);
						// addColumn drops duplicates, so when several track sessions carry the
						// same channel the first one seen decides the column, including its
						// showSensor flag.
						addColumn(new SensorMapping(channelName,
							ColumnType.FloatChannel,
							mainType,
							channelInfo.subDeviceId,
							channelInfo.channelId,
							0,
							true,
							!highPriority,
							null));
					}
				}
			}
			// Sorting uses ColumnAdapterComparator; for example, Y-position and Latitude from the
			// same device sort Y-position first because PositionY's ordinal 5 is below
			// FloatChannel's 6.
			Collections.sort(columnAdapters, new CsvLogExporter.ColumnAdapterComparator());
		}
	}

	/**
	 * Linear scan with SensorMapping.equals (channel, device, sub-device, column type and unit);
	 * the first column added wins and later equal ones are discarded, so the cost grows
	 * quadratically with column count.
	 */
	private void addColumn(final CsvLogExporter.SensorMapping column) {
		for (final CsvLogExporter.SensorMapping other : columnAdapters) {
			if (other.equals(column)) {
				return;
			}
		}
		columnAdapters.add(column);
	}

	@Override
	public final ChannelMap prepareLayer(final TrackSession layer, final ChannelMap map) {
		final ChannelMap result = new ChannelMap();
		// Add the required channels.
		for (final SensorMapping column : columnAdapters) {
			// Columns without a device (Lap, Trap name, fragment id, format 2 Time) read no
			// channel data.
			if (column.channel == DeviceInfo.NONE) {
				continue;
			}
			// Channel 0 marks a column that reads no channel value.
			if (column.sensor == 0) {
				continue;
			}
			final DeviceInfo devId = column.channel;
			final int deviceId = layer.summary.resolveId(devId);
			// sourceIndex is overwritten on every call, even when unresolved, so writeSample must
			// see the index from the layer being written rather than a previous one.
			column.sourceIndex = deviceId;
			if (deviceId == Integer.MAX_VALUE) {
				continue;
			}
			// base holds the sub-device id given to the column, passed here as the channel's
			// sub-device.
			final int lap = column.base;
			final int channel = column.sensor;
			// Add the source to channel map, if data is available.
			if (deviceId != 2147483647) {
				result.addDevice(deviceId, 0);
				result.addChannel(deviceId, lap, channel, -1, false, false, false);
			}
		}
		return result;
	}

	/**
	 * Null becomes an empty cell; otherwise brackets, double quotes and line breaks are replaced
	 * by spaces before wrapping, so a"b[c] becomes "a b c " and cannot break the row.
	 */
	private static String quote(final String value) {
		if (value == null) {
			return "";
		}
		return "\""+value.replaceAll("[\\[\\]\"\n\r]", " ")+"\"";
	}

	@Override
	public final void writeHeader() throws IOException {
		// Both formatters use UTC and the US locale so the Created date and time do not depend on
		// the device settings.
		final DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		final DateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		writer.append("This file is created using ");
		writer.append(info.getAppVersionLabel());
		writer.append(" ( http://www.telemetry-app.example/ ).");
		writer.append(lineEnd);
		// With formatVersion 1 nothing is written before the line end, leaving an empty second
		// line.
		if (formatVersion > 1) {
			writer.append("Format");
			writer.append(separator);
			writer.append(Integer.toString(formatVersion));
			writer.append(separator);
			writer.append(quote("Format 1 = static columns"));
			writer.append(separator);
			writer.append(quote("Format 2 = new format with dynamic columns; only channel header string is fixed, number of columns and channels' column numbers are variable."));
		}
		writer.append(lineEnd);
		writer.append("Session title");
		writer.append(separator);
		writer.append(quote(info.getLocationText(sessionData.session)));
		writer.append(lineEnd);
		// Long.MAX_VALUE from resolveTrackId marks a session without a track.
		if (sessionData.session.resolveTrackId() != Long.MAX_VALUE) {
			writer.append("Session type");
			writer.append(separator);
			writer.append("Lap timing");
			writer.append(lineEnd);
			writer.append("Track name");
			writer.append(separator);
			writer.append(quote(sessionData.session.getTrackName()));
			writer.append(lineEnd);
		} else {
			writer.append("Session type");
			writer.append(separator);
			writer.append("Data logging");
			writer.append(lineEnd);
			// The lone separator stands in for the track name line, so both branches write the
			// same number of metadata lines.
			writer.append(separator);
			writer.append(lineEnd);
		}
		writer.append("Driver name");
		writer.append(separator);
		writer.append(quote(sessionData.session.driverName));
		writer.append(lineEnd);
		writer.append("Export scope");
		writer.append(separator);
		// A null firstSegment means the whole session is exported; otherwise the segment's own
		// repeat text is written.
		if (firstSegment == null) {
			writer.append("Whole session");
		} else {
			writer.append(info.getRepeatText(firstSegment.session));
		}
		writer.append(lineEnd);
		writer.append("Created");
		writer.append(separator);
		// A missing creation time leaves both the date and time cells empty, but the separator
		// between them is still written so the cell count stays fixed.
		if (sessionData.session.timeCreated != null) {
			writer.append(dateFormatter.format(sessionData.session.timeCreated));
		}
		writer.append(separator);
		if (sessionData.session.timeCreated != null) {
			writer.append(timeFormatter.format(sessionData.session.timeCreated));
		}
		writer.append(lineEnd);
		writer.append("Note");
		writer.append(separator);
		writer.append(quote(sessionData.session.description));
		writer.append(lineEnd);
		// A blank line separates the metadata block from the column header row.
		writer.append(lineEnd);
		boolean first = true;
		for (final SensorMapping column : columnAdapters) {
			if (first) {
				first = false;
			} else {
				writer.append(separator);
			}
			writer.append(column.mName);
			// The unit suffix is added only when the column asks for it and the unit name is
			// non-empty, e.g. a name followed by " (" unit ")".
			if (column.showUnit) {
				final String unit = info.getUnitName(column.decimals);
				if (unit == null ? false : unit.length() != 0) {
					writer.append(" (");
					writer.append(unit);
					writer.append(')');
				}
			}
			// Source suffixes mark columns from non-high-priority devices; device types not listed
			// in the switch get no suffix.
			if (column.showSensor) {
				final String sourceName;
				switch (column.channel.type) {
					case 1:
						sourceName = "GPS";
						break;
					case 2:
						sourceName = "Accelerometer";
						break;
					case 3:
						sourceName = "Gyroscope";
						break;
					case 4:
						sourceName = "DataLogger";
						break;
					case 5:
						sourceName = "OBD";
						break;
					case 6:
						sourceName = "HRM";
						break;
					case 8:
						sourceName = "Magnetometer";
						break;
					case 1001:
						sourceName = "Gravity";
						break;
					case 1002:
						sourceName = "LinearAcceleration";
						break;
					case 1003:
						sourceName = "RotationVector";
						break;
					case 1004:
						sourceName = "GeomagneticRotationVector";
						break;
					case 1005:
						sourceName = "GameRotationVector";
						break;
					default:
						sourceName = null;
						break;
				}
				if (sourceName != null) {
					writer.append(" *");
					writer.append(sourceName);
				}
			}
		}
		writer.append(lineEnd);
	}

	/**
	 * Fixes the shared origin on the first sample with a valid coordinate pair and then never
	 * changes it; returns false only while no origin exists and this sample cannot supply one.
	 */
	private boolean updateOrigin(final ValueCache values) {
		final double latitude, longitude;
		if (this.origin != null) {
			// Origin already set.
			return true;
		}
		latitude = values.getDouble(44);
		longitude = values.getDouble(45);
		// An invalid sample leaves origin null, so a later valid sample can still set it.
		if (!ScaledCoordinate.isValid(latitude, longitude)) {
			return false;
		}
		// Save the zero point, scaled coordinates converted to radians.
		this.origin = new GeoCoordinate(Double.isNaN(latitude) ? Double.NaN : latitude / 3.437746770785E8D,
			Double.isNaN(longitude) ? Double.NaN : longitude / 3.437746770785E8D);
		return true;
	}

	/**
	 * Writes one CSV row; each column reads from the bucket at its sourceIndex, so prepareLayer
	 * must already have run for this layer.
	 */
	@Override
	public final void writeSample(final TrackSession layer,
		final double timeStamp,
		final int someValue,
		final String levelName,
		final RecordStore column) throws IOException {
		boolean first;
		double result;
		ValueCache cache;
		boolean valueFound;

		// In format 1 a row is written only when the GPS bucket holds a valid coordinate pair, so
		// rows without a fix are dropped entirely.
		if (formatVersion == 1) {
			// only output values when GPS location is available
			cache = column.getBucket(layer.summary.resolveId(DeviceInfo.GPS));
			if (cache == null || !ScaledCoordinate.isValid(cache.getDouble(44),
				cache.getDouble(45))) {
				// No GPS fix so no point saving lap data.
				return;
			}
		}

		// Composes a CSV line and writes the composed line to the file.
		final StringBuilder line = new StringBuilder();
		first = true;
		// A missing bucket or NaN value leaves the cell empty, but the separator is still
		// appended, keeping later cells in their columns.
		for (final SensorMapping column1 : columnAdapters) {
			if (first) {
				first = false;
			} else {
				line.append(separator);
			}
			switch (column1.type) {
				case FloatChannel: {
					final ValueCache sample = column.getBucket(column1.sourceIndex);
					if (sample != null) {
						result = sample.getDouble(column1.sensor);
						if (!Double.isNaN(result)) {
							// decimals holds the column's unit code, so the raw value is converted
							// to that display unit before formatting.
							result = UnitTable.toDisplayUnit(result, column1.decimals);
							line.append(column1.formatter.format(result));
						}
					}
					break;
				}
				case Timestamp: {
					if (!Double.isNaN(timeStamp)) {
						final double time;
						// Format 1 shows time since the UTC midnight of the day the first timed
						// row falls on.
						if (formatVersion == 1) {
							// Timestamps must be relative to midnight.
							if (Double.isNaN(timeOffset)) {
								final Calendar sessionStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								final Session2 session = layer.session;
								// An unknown session start or NaN time yields Long.MAX_VALUE
								// instead of an offset timestamp.
								final long timestamp = (session.startTimestamp < Long.MAX_VALUE && !Double.isNaN(timeStamp))
									? session.startTimestamp+UnitTable.encodeLong(timeStamp)
									: Long.MAX_VALUE;
								sessionStart.setTimeInMillis(timestamp);
								// Clearing hour, minute, second and millisecond truncates the
								// instant to that UTC midnight, which is then converted back to
								// the session's relative time scale.
								sessionStart.set(Calendar.HOUR_OF_DAY, 0);
								sessionStart.set(Calendar.MINUTE, 0);
								sessionStart.set(Calendar.SECOND, 0);
								sessionStart.set(Calendar.MILLISECOND, 0);
								final long res = sessionStart.getTimeInMillis();
								this.timeOffset = layer.session.getRelativeSeconds(res);
							}
							time = timeStamp-this.timeOffset;
						} else {
							final Session2 session = layer.session;
							final long timestamp = (session.startTimestamp < Long.MAX_VALUE && !Double.isNaN(timeStamp))
								? session.startTimestamp+UnitTable.encodeLong(timeStamp)
								: Long.MAX_VALUE;
							// Format 2 writes the absolute time instead of a midnight-relative
							// one.
							time = UnitTable.decodeLong(timestamp);
						}
						result = UnitTable.toDisplayUnit(time, column1.decimals);
						line.append(column1.formatter.format(result));
					}
					break;
				}
				case PositionX: {
					final ValueCache sample = column.getBucket(column1.sourceIndex);
					if (sample != null) {
						// The origin must exist before a distance can be measured; until then the
						// cell stays empty.
						if (!updateOrigin(sample)) {
							break;
						}
						double resultX, resultY, latitude, longitude;
						latitude = sample.getDouble(44);
						longitude = sample.getDouble(45);
						if (!ScaledCoordinate.isValid(latitude, longitude)) {
							break;
						}
						final GeoCoordinate zero = this.origin;
						result = Double.isNaN(latitude) ? Double.NaN : latitude / 3.437746770785E8D;
						resultY = Double.isNaN(longitude) ? Double.NaN : longitude / 3.437746770785E8D;
						// A sample exactly at the origin gives 0 directly, skipping the
						// trigonometry.
						valueFound = result == zero.latitude && resultY == zero.longitude;
						if (!valueFound) {
							// Haversine-style central angle with the latitude difference term
							// dropped: cos(lat)·cos(lat0)·sin²(Δlon/2), so only the east-west
							// separation counts.
							final double cosX0 = Math.cos(zero.latitude);
							final double sinY = Math.sin((resultY-zero.longitude)/2.0D);
							final double r = Math.cos(result)*cosX0*Math.pow(sinY, 2.0D);
							final double angle = 2.0D*Math.atan2(Math.sqrt(r), Math.sqrt(1.0D-r));
							if (zero.longitude > resultY) {
								resultX = angle;
							} else {
								resultX = -angle;
							}
						} else {
							resultX = 0.0D;
						}
						// A longitude greater than the origin's gives a positive X; the angle is
						// scaled by 6371000 to give the distance written.
						result = -resultX*6371000.0D;
						line.append(column1.formatter.format(result));
					}
					break;
				}
				case PositionY: {
					final ValueCache sample = column.getBucket(column1.sourceIndex);
					if (sample != null) {
						if (!updateOrigin(sample)) {
							break;
						}
						double resultx, resultY, latitude;
						latitude = sample.getDouble(44);
						// Only latitude is checked here, since the Y distance ignores longitude.
						if (!Double.isNaN(latitude)) {
							final GeoCoordinate zero = this.origin;
							resultY = Double.isNaN(latitude) ? Double.NaN : latitude / 3.437746770785E8D;
							valueFound = resultY == zero.latitude;
							if (!valueFound) {
								// Haversine term with only the latitude difference, sin²(Δlat/2),
								// measuring the north-south separation.
								final double cosY = Math.pow(Math.sin((resultY-zero.latitude)/2.0D), 2.0D);
								final double angle = 2.0D*Math.atan2(Math.sqrt(cosY), Math.sqrt(1.0D-cosY));
								if (zero.latitude > resultY) {
									resultx = angle;
								} else {
									resultx = -angle;
								}
							} else {
								resultx = 0.0D;
							}
							// Latitudes greater than the origin's give a positive Y.
							result = -resultx*6371000.0D;
							line.append(column1.formatter.format(result));
						}
					}
					break;
				}
				case Lap: {
					// Integer.MAX_VALUE means no lap; format 1 writes N/A, other formats leave the
					// cell empty.
					if (someValue != Integer.MAX_VALUE) {
						line.append(column1.formatter.format(someValue));
					} else if (formatVersion == 1) {
						line.append("N/A");
					}
					break;
				}
				case TrapName: {
					if (levelName != null) {
						line.append(quote(levelName));
					}
					break;
				}
				case SessionFragmentId: {
					// The session fragment column writes the index of the session this layer
					// belongs to.
					line.append(column1.formatter.format(layer.session.index));
					break;
				}
			}
		}
		line.append(lineEnd);
		writer.append(line);
	}

	@Override
	protected final StatsSeriesGroup.UpdateMode createSampler() {
		// A positive sampleStep selects steady-rate sampling with laps; otherwise sampling follows
		// the devices' own updates.
		return sampleStep > 0.0D ? StatsSeriesGroup.UpdateMode.SteadyUpdateRateWithLaps : StatsSeriesGroup.UpdateMode.BetweenDevices;
	}

	/**
	 * Orders columns by source type, source id, column type, channel and unit.
	 */

	static final class ColumnAdapterComparator implements Comparator {

		private ColumnAdapterComparator() {
		}

		/**
		 * Orders by device type, device id, column type, channel id, then unit code; within
		 * device-less columns this makes the ColumnType order decide Time, fragment, Lap and Trap
		 * name order.
		 */
		@Override
		public final int compare(final Object lhs, final Object rhs) {
			final CsvLogExporter.SensorMapping l = (CsvLogExporter.SensorMapping)lhs;
			final CsvLogExporter.SensorMapping r = (CsvLogExporter.SensorMapping)rhs;
			if (l.channel.type != r.channel.type) {
				// Order first by data source.
				return FieldOrder.compare(l.channel.type, r.channel.type);
			}
			if (l.channel.id != r.channel.id) {
				// Order then by source ID.
				return l.channel.id-r.channel.id;
			}
			if (l.type != r.type) {
				// Order then by column type.
				return l.type.ordinal()-r.type.ordinal();
			}
			if (l.sensor != r.sensor) {
				// Order then by channel.
				return l.sensor-r.sensor;
			}
			return l.decimals-r.decimals;
		}
	}

	/**
	 * Non-static inner class because the constructor uses the exporter's info to label unnamed
	 * channels.
	 */
	final class SensorMapping {

		ColumnType type;
		DecimalFormat formatter;
		/**
		 * Channel id read from the value bucket; 0 means the column reads no channel.
		 */
		int sensor;
		DeviceInfo channel;
		/**
		 * Sub-device id requested from the channel map in prepareLayer.
		 */
		int base;
		/**
		 * Primary unit type of the channel, used to pick the default unit and number format.
		 */
		private int prefix;
		/**
		 * Unit code used for display conversion and the header unit name.
		 */
		int decimals;
		String mName;
		boolean showUnit;
		boolean showSensor;
		/**
		 * Device index resolved by prepareLayer; Integer.MAX_VALUE until then.
		 */
		int sourceIndex;

		/**
		 * Parameters map as: name, column type, device type, sub-device id, channel id, unit code,
		 * showUnit, showSensor, formatter.
		 */
		SensorMapping(final String s, final ColumnType prefix1, final DeviceInfo lap,
			final int channel, final int format, final int source, boolean selected,
			boolean sensorShown, final DecimalFormat valueTxt) {
			type = prefix1;
			formatter = valueTxt;
			this.sensor = 0;
			this.channel = lap;
			this.base = channel;
			this.prefix = 0;
			this.decimals = source;
			this.mName = s;
			this.showUnit = selected;
			this.showSensor = sensorShown;
			this.sensor = format;
			this.sourceIndex = Integer.MAX_VALUE;
			// Defaults for unit, name and format apply only to columns that read a channel.
			if (this.sensor != 0) {
				this.prefix = UnitTable.getPrimaryUnit(this.sensor);
				if (this.decimals == 0) {
					if (this.prefix != 0) {
						// Default unit for the channel's unit type.
						int unit = 7;
						switch (this.prefix) {
							case 1:
								unit = 1;
								break;
							case 2:
							case 3:
							case 4:
								break;
							case 5:
								unit = 12;
								break;
							case 6:
								unit = 13;
								break;
							case 7:
								unit = 14;
								break;
							case 8:
								unit = 16;
								break;
							case 10:
								unit = 17;
								break;
							case 11:
								unit = 20;
								break;
							case 12:
								unit = 21;
								break;
							case 14:
								unit = 22;
								break;
							case 15:
								unit = 23;
								break;
							case 16:
								unit = 24;
								break;
							case 17:
								unit = 31;
								break;
							case 18:
								unit = 26;
								break;
							case 21:
								unit = 20;
								break;
							case 22:
								unit = 32;
								break;
							case 23:
								unit = 27;
								break;
							case 24:
								unit = 33;
								break;
							case 27:
								unit = 37;
								break;
							case 28:
								unit = 42;
								break;
							default:
								unit = 0;
								break;
						}
						this.decimals = unit;
					}
				}
				// A null name is replaced by the channel's label from info.
				if (this.mName == null) {
					this.mName = info.formatDeltaLabel(this.sensor);
				}
				// Without a given formatter the number of decimals follows the unit type, e.g.
				// unit type 21 gets seven decimals and unlisted types get none.
				if (valueTxt == null) {
					// Select a format by unit type.
					final DecimalFormatSymbols syms = new DecimalFormatSymbols();
					syms.setDecimalSeparator('.');
					syms.setMinusSign('-');
					final DecimalFormat sampleInterval;

					switch (this.prefix) {
						case 1: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 2: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 3: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 4: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 5: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 6: {
							sampleInterval = new DecimalFormat("#0.0", syms);
							break;
						}
						case 7: {
							sampleInterval = new DecimalFormat("#0.0", syms);
							break;
						}
						case 8: {
							sampleInterval = new DecimalFormat("#0", syms);
							break;
						}
						case 10: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 11: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 12: {
							sampleInterval = new DecimalFormat("#0.0", syms);
							break;
						}
						case 14: {
							sampleInterval = new DecimalFormat("#0.00", syms);
							break;
						}
						case 15: {
							sampleInterval = new DecimalFormat("#0.00", syms);
							break;
						}
						case 16: {
							sampleInterval = new DecimalFormat("#0", syms);
							break;
						}
						case 17: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 18: {
							sampleInterval = new DecimalFormat("#0.0", syms);
							break;
						}
						case 19: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 21: {
							sampleInterval = new DecimalFormat("#0.0000000", syms);
							break;
						}
						case 22: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						case 23: {
							sampleInterval = new DecimalFormat("#0", syms);
							break;
						}
						case 24: {
							sampleInterval = new DecimalFormat("#0", syms);
							break;
						}
						case 27: {
							sampleInterval = new DecimalFormat("#0.000", syms);
							break;
						}
						default: {
							sampleInterval = new DecimalFormat("#0", syms);
							break;
						}
					}
					this.formatter = sampleInterval;
				}
			}
		}

		@Override
		public final int hashCode() {
			// The hash mixes channel, device, column type and unit but not sub-device; equals
			// compares all of these plus sub-device, so equal mappings still share a hash.
			int mix = sensor;
			mix = mix^(mix>>>20^mix>>>12);
			mix = Hasher.combine(mix>>>4^(mix>>>7^mix), channel)^type.ordinal();
			mix = mix^(mix>>>20^mix>>>12);
			mix = mix>>>4^(mix>>>7^mix)^decimals;
			mix = mix^(mix>>>20^mix>>>12);
			return mix>>>4^(mix>>>7^mix);
		}

		@Override
		public final boolean equals(final Object other) {
			// Fields compared are channel, device, sub-device, column type and unit; name,
			// formatter and flags are ignored, so addColumn treats columns differing only in those
			// as duplicates.
			boolean result = true;
			if (this != other) {
				if (!(other instanceof SensorMapping)) {
					result = false;
				} else {
					final SensorMapping column = (SensorMapping)other;
					if (column.sensor != sensor) {
						result = false;
					}
					if (!column.channel.equals(channel)) {
						result = false;
					}
					if (column.base != base) {
						result = false;
					}
					if (column.type != type) {
						result = false;
					}
					if (column.decimals != decimals) {
						result = false;
					}
				}
			}
			return result;
		}

	}

	/**
	 * Ordinals feed both the comparator and the hash, so reordering these constants changes the
	 * CSV column order.
	 */
	enum ColumnType {
		Timestamp,
		SessionFragmentId,
		Lap,
		TrapName,
		PositionX,
		PositionY,
		FloatChannel
	}

}
