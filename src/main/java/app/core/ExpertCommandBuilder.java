/*
 * Turns each enabled, valid and supported device spec into a builder that holds connection
 * parameters and an ordered list of commands with integer-keyed payloads. buildFromSpecs walks the
 * specs in order, gives each one an index and a per-code ordinal, and hands it to buildCommand.
 * buildCommand copies connection fields by transport, adds OBD settings for types 200 to 208, sets
 * kind, mode and commands per type, and then cross-links command ids and adds rollover offsets.
 * Each command's id comes from the builder's index plus the number of commands already added, so
 * the order of addCommand calls fixes the ids.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ExpertCommandBuilder {

    /**
     * Pairs a DeviceInfo identity with a fresh ChunkMap payload, which buildCommand fills under
     * small integer keys.
     */
    public static final class Command {

        public final DeviceInfo info;

        final ChunkMap payload;

        public Command(int id, int index, int type, int baseId) {
            this.info = new DeviceInfo(id, index, type, baseId);
            this.payload = new ChunkMap();
        }
    }

    // Init payloads stored under entry 9 for some GPS device types
    private static final byte[] FIXED_INIT_BYTES = {};

    private static final byte[] PREFIXED_INIT_BYTES = {};

    /**
     * Device type code copied from the spec; countCode matches on it, and addCommand passes it to
     * every Command.
     */
    final int code;

    /**
     * Count of builders with the same code that were created earlier in the same pass, for example
     * 1 for the second spec of type 101.
     */
    private final int baseId;

    /**
     * Id of the first command: 100 times the spec's position among default-protocol specs, or
     * Integer.MAX_VALUE for the others.
     */
    public final int index;

    /**
     * Stays 0 unless the type switch sets it, and only 3 and 9 make buildCommand write
     * cross-command ids under payload keys 13 and 14.
     */
    public int mode;

    public final PendingRequest spec;

    /**
     * Filled only through addCommand, so a command's list position equals its id minus index.
     */
    public List<Command> commands;

    int timeout;

    public Uuid profile;

    boolean hasSource;

    public String label;

    String sourceId;

    String sourceName;

    public int kind;

    public boolean obdRequested;

    String content;

    private String text;

    private int requiredAccuracy;

    public boolean secureSocket;

    boolean saveOutput;

    String key;

    private String extraText;

    /**
     * False until buildCommand copies the spec's enabled-and-valid state into it.
     */
    boolean valid;

    int signalLevel;

    /**
     * Reads two Boolean expert settings from the shared map and treats a missing entry as false; a
     * stored value of another type would fail the cast.
     */
    private ExpertCommandBuilder(int index, PendingRequest profile, int baseId, AppSettings settings) {
        this.index = index;
        this.spec = profile;
        this.code = profile.type;
        this.baseId = baseId;
        this.valid = false;
        Boolean flag = (Boolean) settings.values.get("otherExpertForceSecureBluetoothSocket");
        this.secureSocket = (flag != null) ? flag : false;
        Boolean flag2 = (Boolean) settings.values.get("otherExpertSaveDeviceOutput");
        this.saveOutput = (flag2 != null) ? flag2 : false;
        this.commands = new ArrayList<Command>();
        this.obdRequested = false;
    }

    /**
     * Counts the builders already listed with the given code; only non-null builders are added, so
     * unsupported specs do not raise the count.
     */
    private static int countCode(List<ExpertCommandBuilder> builders, int code) {
        int found = 0;
        for (ExpertCommandBuilder consumer : builders) {
            found = (consumer.code == code) ? (found + 1) : found;
        }
        return found;
    }

    public static List<ExpertCommandBuilder> create(AppContext context, boolean forceAll) {
        return buildFromSpecs(context, context.model.config.items, forceAll);
    }

    /**
     * Specs that are disabled or invalid are skipped without an index, and a null from
     * buildCommand, meaning an unsupported type, is dropped.
     */
    public static List<ExpertCommandBuilder> buildFromSpecs(AppContext context, List<PendingRequest> specs, boolean forceAll) {
        List<ExpertCommandBuilder> builders = new ArrayList<ExpertCommandBuilder>();
        int counter = 0;
        for (PendingRequest spec : specs) {
            boolean enabled = spec.isEnabled && spec.isValid();
            if (enabled) {
                int index;
                if (spec.model.usesDefaultProtocol) {
                    // The counter advances only for default-protocol specs and before the support
                    // check, so with default-protocol specs A (unsupported) then B, B still gets
                    // index 200.
                    index = ((++counter) * 100);
                } else {
                    index = (Integer.MAX_VALUE);
                }
                ExpertCommandBuilder builder = buildCommand(context, index, countCode(builders, spec.type), spec, forceAll);
                if (builder != null) {
                    builders.add(builder);
                }
            }
        }
        return builders;
    }

    /**
     * Returns null only when the model does not support the type; otherwise it returns a builder,
     * which has no commands and kind 0 for types no case handles.
     */
    private static ExpertCommandBuilder buildCommand(AppContext context, int index, int baseId, PendingRequest spec, boolean forceAll) {
        boolean active;
        if (!context.model.isSupported(spec.type)) {
            return null;
        }
        ExpertCommandBuilder builder = new ExpertCommandBuilder(index, spec, baseId, context.settings);
        builder.valid = spec.isEnabled && spec.isValid();
        builder.key = spec.filename;
        // For type 404 the connection type overrides the model flags, with 1 acting as serial and
        // 2 as Bluetooth; any other type-404 connection falls back to the model's own flags, and
        // USB has no such override.
        if (((spec.type == 404 && spec.connectionType == 1) ? true : spec.model.usesSerial)
                || ((spec.type == 404 && spec.connectionType == 2) ? true : spec.model.usesBluetooth)
                || (spec.model.usesUsb)) {
            builder.label = (spec.deviceAddress != null) ? spec.deviceAddress.trim() : null;
            builder.text = spec.name;
        }
        // The same pattern applies here: connection type 3 on a type-404 spec forces the address,
        // port and network-name copies below.
        if ((spec.type == 404 && spec.connectionType == 3) ? true : spec.model.sendsStatus) {
            builder.content = spec.ipAddress;
        }
        if ((spec.type == 404 && spec.connectionType == 3) ? true : spec.model.needsKeepAlive) {
            builder.timeout = spec.portNumber;
        }
        // The service UUID is parsed through the audio helper only on the Bluetooth path, so
        // profile stays null elsewhere.
        if ((spec.type == 404 && spec.connectionType == 2) ? true : spec.model.usesBluetooth) {
            builder.profile = context.getAudioHelper().parseUuid(spec.model.serviceUuid);
        }
        if (spec.model.usesUsb) {
            builder.extraText = spec.model.appPackage;
        }
        if ((spec.type == 404 && spec.connectionType == 3) ? true : spec.model.hasNmea) {
            builder.sourceName = spec.wifiName;
            builder.sourceId = spec.password;
            // Marks that the network name and password were copied, even when either is null.
            builder.hasSource = true;
        }
        // Types 200 to 208 each get one command of type 5 whose payload carries OBD timing and
        // flags, and the next switch then gives each its kind.
        switch (spec.type) {
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
                // Obdii device requests
                builder.obdRequested = true;
                builder.mode = 4;
                Command request = builder.addCommand(5);
                // Keys 2 and 3 hold the initialize and request delays, with 2000 and 0 passed as
                // the fallbacks for the string settings.
                int initialDelay = ConfigReader.getInt((String) context.settings.values.get("otherExpertObdInitializeDelay"), 2000);
                request.payload.putInt(2, initialDelay);
                int requestDelay = ConfigReader.getInt((String) context.settings.values.get("otherExpertObdRequestDelay"), 0);
                request.payload.putInt(3, requestDelay);
                Boolean flag = (Boolean) context.settings.values.get("otherExpertObdSlowRequests");
                boolean slowRequests = (flag != null) ? flag : false;
                // Keys 5, 6 and 7 are written only when their setting is true, with a zero-length
                // value, so the key's presence alone carries the flag.
                if (slowRequests) {
                    request.payload.entries.put(5, new byte[0]);
                }
                Boolean flag2 = (Boolean) context.settings.values.get("otherExpertObdIgnoreCapabilities");
                boolean ignoreCaps = (flag2 != null) ? flag2 : false;
                if (ignoreCaps) {
                    request.payload.entries.put(6, new byte[0]);
                }
                Boolean flag3 = (Boolean) context.settings.values.get("otherExpertObdIgnoreNoData");
                boolean ignoreNoData = (flag3 != null) ? flag3 : false;
                if (ignoreNoData) {
                    request.payload.entries.put(7, new byte[0]);
                }
                request.payload.entries.put(10, new byte[] { 0 });
                // The protocol comes from the current profile, and the ELM init text from that
                // profile goes under key 11 as UTF-8 only when it is set.
                int value = context.profileStore.getCurrentProfile().obdProtocol;
                request.payload.putInt(4, value);
                String str = context.profileStore.getCurrentProfile().obdElmInit;
                if (str != null) {
                    request.payload.entries.put(11, str.getBytes(StandardCharsets.UTF_8));
                }
                break;
        }
        // Runs after the connection blocks, so assignments here override them, as type 203 does
        // with content and timeout.
        switch (spec.type) {
            case 200:
            case 201:
            case 207:
                builder.kind = 2;
                break;
            case 205:
            case 206:
            case 208:
                builder.kind = 9;
                break;
            case 204:
                builder.kind = 7;
                break;
            case 203:
                builder.kind = 7;
                builder.content = "";
                builder.timeout = 35000;
                break;
            case 202:
                builder.kind = 5;
                break;
            case 403:
                builder.kind = 11;
                if (spec.name.contains("")) {
                    builder.signalLevel = 6;
                } else if (spec.name.contains("")) {
                    builder.signalLevel = 5;
                } else if (spec.name.contains("")) {
                    builder.signalLevel = 4;
                } else if (spec.name.contains("RR")) {
                    builder.signalLevel = 3;
                } else if (spec.name.contains("")) {
                    builder.signalLevel = 2;
                } else if (spec.name.contains("")) {
                    builder.signalLevel = 1;
                } else {
                    builder.signalLevel = 0;
                }
                builder.addCommand(13);
                break;
            case 100:
                builder.kind = 1;
                // Setting 1 gives mode 1 and setting 2 gives mode 3; any other value, absent
                // included, picks mode 3 only when the upper-cased device model equals the
                // constant, and mode 1 otherwise.
                Number nmeaModel = (Integer) context.settings.values.get("otherExpertInternalUseNmea");
                switch ((nmeaModel != null) ? nmeaModel.intValue() : 0) {
                    case 1:
                        builder.mode = 1;
                        break;
                    case 2:
                        builder.mode = 3;
                        break;
                    default:
                        active = context.getModel().toUpperCase().equals("QUANTUM");
                        builder.mode = active ? 3 : 1;
                        break;
                }
                // An absent accuracy setting counts as 0.
                Number accuracy = (Integer) context.settings.values.get("otherExpertInternalGpsRequiredAccuracy");
                builder.requiredAccuracy = (accuracy != null) ? accuracy.intValue() : 0;
                builder.addCommand(1);
                break;
            case 105:
                builder.kind = 2;
                builder.mode = 3;
                builder.addCommand(1);
                builder.addCommand(4);
                break;
            case 104:
                builder.kind = 2;
                builder.mode = 5;
                builder.addCommand(1);
                break;
            case 101:
            case 102:
                builder.kind = 2;
                builder.mode = 3;
                Command commandLegacy = builder.addCommand(1);
                // When set, the init string is stored as US-ASCII bytes under key 9 of the single
                // type-1 command.
                String initText = (String) context.settings.values.get("otherExpertGpsInitString");
                if (initText != null) {
                    byte[] init = initText.getBytes(StandardCharsets.US_ASCII);
                    if (init != null) {
                        commandLegacy.payload.entries.put(9, init);
                    }
                }
                break;
            case 103:
                builder.kind = 2;
                builder.mode = 3;
                Command commandMode = builder.addCommand(1);
                if (builder.text.startsWith("")) {
                    commandMode.payload.entries.put(9, PREFIXED_INIT_BYTES);
                }
                break;
            case 108:
                builder.kind = 3;
                builder.mode = 3;
                builder.addCommand(1);
                builder.addCommand(4);
                break;
            case 114:
                builder.kind = 13;
                builder.addCommand(1);
                break;
            case 115:
                builder.kind = 14;
                builder.addCommand(1);
                builder.addCommand(4);
                break;
            case 402:
                builder.kind = 6;
                builder.addCommand(6);
                break;
            case 112:
                builder.kind = 7;
                builder.mode = 3;
                builder.addCommand(1);
                break;
            case 400:
                builder.kind = 1;
                builder.mode = 2;
                builder.addCommand(2);
                builder.addCommand(3);
                builder.addCommand(8);
                // forceAll adds five more command types, so with index 100 the ids run from 100 to
                // 107.
                if (forceAll) {
                    builder.addCommand(1001);
                    builder.addCommand(1002);
                    builder.addCommand(1003);
                    builder.addCommand(1004);
                    builder.addCommand(1005);
                }
                break;
            case 111:
                builder.kind = 2;
                builder.mode = 3;
                Command commandFixed = builder.addCommand(1);
                commandFixed.payload.entries.put(9, FIXED_INIT_BYTES);
                break;
            case 107:
                builder.kind = 10;
                builder.addCommand(1);
                builder.addCommand(5);
                break;
            case 113:
                builder.kind = 8;
                builder.mode = 3;
                builder.addCommand(1);
                builder.addCommand(2);
                break;
            case 109:
                builder.kind = 4;
                builder.mode = 6;
                // This fixed timeout replaces any port number copied into timeout earlier.
                builder.timeout = 9996;
                builder.addCommand(1);
                break;
            case 401:
                builder.kind = 2;
                builder.mode = 3;
                builder.addCommand(4);
                break;
            case 404:
                // Dynamic device requests
                if (spec.connectionType == 2) {
                    builder.kind = 12;
                    if(spec.protocolTypes.contains(5)) {
                        builder.addCommand(1);
                    }
                    if(spec.protocolTypes.contains(4)) {
                        builder.addCommand(12);
                    }
                    break;
                }
                if (spec.connectionType == 1) {
                    builder.kind = 2;
                } else if (spec.connectionType == 3) {
                    builder.kind = 7;
                } else {
                    builder.kind = 3;
                }
                // Protocol type 3 takes precedence and uses mode 9. Otherwise types 1 and 2 add
                // commands of types 1 and 4, and with neither present no commands are added and
                // mode stays 0.
                if (spec.protocolTypes.contains(3)) {
                    builder.mode = 9;
                    builder.addCommand(1);
                    builder.addCommand(4);
                } else {
                    if (spec.protocolTypes.contains(1)) {
                        builder.mode = 3;
                        builder.addCommand(1);
                    }
                    if (spec.protocolTypes.contains(2)) {
                        builder.mode = 3;
                        builder.addCommand(4);
                    }
                }
                break;
            default:
                break;
        }
        // Records the ids of the first type-1 and the first type-4 command and writes them into
        // every command's payload under keys 13 and 14, the source commands included. For type 105
        // with index 100, both commands get 13 = 100 and 14 = 101. Integer.MAX_VALUE marks "not
        // found", so a missing type leaves its key unwritten.
        if (builder.mode == 3 || builder.mode == 9) {
            int textId = Integer.MAX_VALUE;
            int binaryId = Integer.MAX_VALUE;
            for (Command command : builder.commands) {
                if (textId == Integer.MAX_VALUE && command.info.type == 1) {
                    textId = command.info.id;
                }
                else if (binaryId == Integer.MAX_VALUE && command.info.type == 4) {
                    binaryId = command.info.id;
                }
            }
            for (Command command : builder.commands) {
                if (textId != Integer.MAX_VALUE) {
                    command.payload.putInt(13, textId);
                }
                if (binaryId != Integer.MAX_VALUE) {
                    command.payload.putInt(14, binaryId);
                }
            }
        }
        // Each type-1 command gets the offset under key 15; a setting of 2 gives 1238630400000 ms,
        // and zero, negative or absent adds nothing.
        Number rolloverWeeks = (Integer) context.settings.values.get("otherExpertGpsWeekRolloverCompensation");
        int rollover = (rolloverWeeks != null) ? rolloverWeeks.intValue() : 0;
        if (rollover > 0) {
            for (Command command : builder.commands) {
                if (command.info.type == 1) {
                    // 1024 GPS weeks in milliseconds per rollover
                    command.payload.putLong(15, 619315200000L * rollover);
                }
            }
        }
        return builder;
    }

    /**
     * The id is index plus the current list size, so the first command gets index itself and later
     * ones count up by one; the builder's code and baseId are passed along unchanged.
     */
    private Command addCommand(int type) {
        int id = this.index + this.commands.size();
        Command command = new Command(id, this.code, type, this.baseId);
        this.commands.add(command);
        return command;
    }
}
