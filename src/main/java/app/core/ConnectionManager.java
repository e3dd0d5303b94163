/*
 * Builds one connection per valid command builder, indexes each connection under the ids of its
 * builder's commands, and fans lifecycle and request calls out to every connection.
 * createConnections first closes and forgets the previous set, then asks the database for a
 * handler per valid builder. setActivePid attaches decoders according to each builder's mode and
 * marks the connection mapped to the given id as active. The connection list, the id map and
 * activeConnections are shared by every method, and activeConnections is locked on itself wherever
 * it is cleared or filled.
 */
package app.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ConnectionManager
{
	/**
	 * Supplies the database, data hub, factories, settings and profile store used below.
	 */
	final AppContext owner;

	public final ArrayList<BaseConnection> connections;

	final HashSet<BaseConnection> activeConnections;

	/**
	 * A later builder whose command has the same id replaces the earlier mapping, so one id
	 * resolves to one connection.
	 */
	private final HashMap<Integer, BaseConnection> connectionsByPid;

	/**
	 * Integer.MAX_VALUE means no id is active; clearConnections restores it.
	 */
	private int activePid;

	public ConnectionManager(AppContext context)
	{
		this.owner = context;
		this.connections = new ArrayList<>();
		this.activeConnections = new HashSet<>();
		this.connectionsByPid = new HashMap<>();
		this.activePid = Integer.MAX_VALUE;
	}


	public final void createConnections(List<ExpertCommandBuilder> builders, SelectionListener listener, File file,
	                                    boolean newFile)
	{
		// Clearing first closes the old connections, so a second call replaces the set instead of
		// appending to it.
		this.clearConnections();

		for (ExpertCommandBuilder builder : builders)
		{
			BaseConnection connection = null;

			if (builder.valid)
			{
				File outFile = null;
				// An output file is named only when the builder saves output and a directory is
				// given; for example mode 4 with index 2 gives device_output_2.obd, and any mode
				// other than 3 or 4 gives a .bin name.
				if (builder.saveOutput && file != null)
				{
					String fileName;
					int mode = builder.mode;
					int index = builder.index;
					switch (mode)
					{
						case 3:
							fileName = "device_output_" + index + ".nmea";
							break;
						case 4:
							fileName = "device_output_" + index + ".obd";
							break;
						default:
							fileName = "device_output_" + index + ".bin";
							break;
					}
					outFile = new File(file, fileName);
				}
				// When the database returns null, the builder is skipped and its command ids stay
				// unmapped.
				connection = this.owner.getDatabase().createHandler(builder, outFile, newFile);
			}

			if (connection != null)
			{
				this.connections.add(connection);
				for (ExpertCommandBuilder.Command command : builder.commands)
				{
					this.connectionsByPid.put(command.info.id, connection);
				}
				connection.setSelectionListener(listener);
			}
		}

		// The data hub shares the same listener until clearConnections sets it back to null.
		this.owner.getDataHub().selectionListener = listener;
	}

	public final void setActivePid(int value)
	{
		this.activePid = value;
		synchronized (this.activeConnections)
		{
			this.activeConnections.clear();
			for (BaseConnection connection : this.connections)
			{
				// An id that maps to no connection yields null, so no connection is active.
				boolean active = (connection == this.connectionsByPid.get(value));
				ExpertCommandBuilder.Command mode34 = null;
				int mode34Id = 0;

				// The mode comes from the builder, so it is the same for every command; for modes
				// 3 and 9 only the last command is kept and decoded after the loop, modes 4 and 5
				// add one decoder per command, mode 6 always passes true, and other modes add
				// nothing.
				for (ExpertCommandBuilder.Command command : connection.builder.commands)
				{
					int mode = connection.builder.mode;
					switch (mode)
					{
						case 3:
						case 9:
							mode34 = command;
							mode34Id = mode;
							break;
						case 4:
							connection.addDecoder(new ObdInitChain(this.owner.getFileHelper(), command.info.id, command.payload), active);
							break;
						case 5:
							connection.addDecoder(this.owner.getDecoderFactory().create(command.info.id, mode, command.payload), active);
							break;
						case 6:
							connection.addDecoder(new HandshakeCodec(command.info.id, command.info.type), true);
							break;
					}
				}

				if (mode34 != null)
				{
					BaseDecoder req = null;
					switch (mode34Id)
					{
						case 3:
							req = this.owner.getDecoderFactory().create(mode34.info.id, mode34Id, mode34.payload);
							break;
						case 9:
							req = new TelemetryDecoder2(mode34.payload, 0);
							break;
					}
					if (req != null)
					{
						connection.addDecoder(req, active);
					}
				}

				// The set collects the connections that do not match the given id.
				if (!active)
				{
					this.activeConnections.add(connection);
				}
			}
		}
	}

	public final void clearConnections()
	{
		for (BaseConnection connection : this.connections)
		{
			connection.close();
		}
		this.connections.clear();
		this.connectionsByPid.clear();
		synchronized (this.activeConnections)
		{
			this.activeConnections.clear();
		}
		this.activePid = Integer.MAX_VALUE;
		this.owner.getDataHub().selectionListener = null;
	}

	public final void connect()
	{
		// Disconnecting first lets connect restart connections that are already open.
		this.disconnect();
		for (BaseConnection connection : this.connections)
		{
			connection.connect();
		}
	}

	public final void disconnect()
	{
		if (this.connections.size() > 0)
		{
			for (BaseConnection connection : this.connections)
			{
				connection.disconnect();
			}
		}
	}

	public final BaseConnection findBestConnection()
	{
		// Prefers the connection mapped to the active id unless it is Connected; otherwise it
		// takes the first connection in list order whose state is not Connected, or null if there
		// is none.
		BaseConnection best = this.connectionsByPid.get(this.activePid);
		if (best == null || best.getState() == BaseConnection.ConnectionState.Connected)
		{
			best = null;
		}
		if (best == null)
		{
			for (BaseConnection connection : this.connections)
			{
				if (connection.getState() != BaseConnection.ConnectionState.Connected)
				{
					best = connection;
					break;
				}
			}
		}
		return best;
	}

	public final DeviceList collectPids()
	{
		DeviceList list = new DeviceList();
		// Commands' DeviceInfo objects are collected in list order, and duplicates are kept.
		for (BaseConnection connection : this.owner.connectionManager.connections)
		{
			for (ExpertCommandBuilder.Command command : connection.builder.commands)
			{
				DeviceInfo info = command.info;
				list.items.add(info);
			}
		}
		return list;
	}

	public final void refreshAll()
	{
		for (BaseConnection connection : this.owner.connectionManager.connections)
		{
			connection.refresh();
		}
	}

	public final void sendRequest(DeviceInfo2 channel, int value)
	{
		Boolean override = (Boolean) this.owner.settings.values.get("otherExpertObdUnrestrictedCustomPids");
		// A missing setting counts as false.
		boolean unrestricted = (override != null && override);
		for (BaseConnection connection : this.owner.connectionManager.connections)
		{
			// The check depends only on the channel, so either every connection receives the
			// request or none does.
			if (DeviceInfo2.isSupported(channel.deviceType, channel.pid, unrestricted))
			{
				connection.requestPid(channel, value);
			}
		}
	}

	public final void resetAll()
	{
		for (BaseConnection connection : this.owner.connectionManager.connections)
		{
			connection.reset();
		}
	}

	public final void sendPidsForMode(int mode)
	{
		ChannelRegistry registry2 = this.owner.profileStore.getCurrentProfile();
		List<DeviceInfo2> pids2 = new ArrayList<>();
		// Ids that do not resolve to a channel are skipped, and each remaining channel is sent
		// with the mode as its value.
		ChannelConfig2 selected = registry2.getSelectedChannel(5, mode);
		for (Integer id : selected.channelIds)
		{
			DeviceInfo2 channel = registry2.getChannel(5, id);
			if (channel != null)
			{
				pids2.add(channel);
			}
		}
		for (DeviceInfo2 channel : pids2)
		{
			this.sendRequest(channel, mode);
		}
	}

	public final void requestPriorityPids()
	{
		// Each channel returned for these arguments is requested with the value 2.
		List<DeviceInfo2> selected = this.owner.profileStore.getCurrentProfile().getChannels(12, true);
		for (DeviceInfo2 channel : selected)
		{
			this.sendRequest(channel, 2);
		}
	}
}
