/*
 * Server-side connector for BIN devices. It installs the four BIN filters, keeps the connection
 * and device maps that those filters reach through the getters, and brackets each login with
 * checkReLogin and releaseLogin on a concurrent IMEI set. sendCommand finds the authorized
 * connection for an IMEI and queues the protocol command that emitCommand builds. When the device
 * answers, the callback re-parses the read response into named structures, and a lambda for each
 * command type turns them into the IDP response handed to the IDP command's callback.
 */
package ru.melnonor.idp.protocol.bin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.CommandCallback;
import ru.melnonor.bin2.commands.v1.ServerCommandFactoryV1;
import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.bin2.responses.ReadResponseV1;
import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;
import ru.melnonor.bin2.templates.CommandTemplates;
import ru.melnonor.bin2.templates.ParsedCommand;
import ru.melnonor.bin2.templates.ParsedStructure;
import ru.melnonor.channel.ChannelInfoCmd;
import ru.melnonor.idp.commands.IDPArbitraryCommand;
import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaControlCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPChannelInfoCommand;
import ru.melnonor.idp.commands.IDPChannelsInfoCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPDateTimeSyncCommand;
import ru.melnonor.idp.commands.IDPFollowCommand;
import ru.melnonor.idp.commands.IDPGetLbsCommand;
import ru.melnonor.idp.commands.IDPGetPhoneOverSmsCommand;
import ru.melnonor.idp.commands.IDPOutBlockCommand;
import ru.melnonor.idp.commands.IDPOutControlCommand;
import ru.melnonor.idp.commands.IDPOutUnblockCommand;
import ru.melnonor.idp.commands.IDPPartitionBaseCommand;
import ru.melnonor.idp.commands.IDPQueryAreaStateCommand;
import ru.melnonor.idp.commands.IDPQueryFollowCommand;
import ru.melnonor.idp.commands.IDPQueryOutStateCommand;
import ru.melnonor.idp.commands.IDPQuerySttPartitionsCommand;
import ru.melnonor.idp.commands.IDPQuerySttZonesCommand;
import ru.melnonor.idp.commands.IDPQueryVrOutCommand;
import ru.melnonor.idp.commands.IDPSimInfoCommand;
import ru.melnonor.idp.commands.IDPUnfollowCommand;
import ru.melnonor.idp.commands.elmeter.IDPGetElMeterCntCommand;
import ru.melnonor.idp.commands.elmeter.responses.IDPGetElMeterCntResponse;
import ru.melnonor.idp.commands.lock.IDPGetLockCommand;
import ru.melnonor.idp.commands.lock.IDPLockCommand;
import ru.melnonor.idp.commands.lock.responses.IDPLockResponse;
import ru.melnonor.idp.commands.out.IDPGetOutCommand;
import ru.melnonor.idp.commands.out.IDPQueryOutAttrCommand;
import ru.melnonor.idp.commands.out.IDPSetOutCommand;
import ru.melnonor.idp.commands.out.responses.IDPGetOutResponse;
import ru.melnonor.idp.commands.out.responses.IDPOutAttrResponse;
import ru.melnonor.idp.commands.out.responses.IDPSetOutResponse;
import ru.melnonor.idp.commands.responses.IDPAreaStateResponse;
import ru.melnonor.idp.commands.responses.IDPChannelInfoResponse;
import ru.melnonor.idp.commands.responses.IDPFollowSetResponse;
import ru.melnonor.idp.commands.responses.IDPFollowStateResponse;
import ru.melnonor.idp.commands.responses.IDPGetPhoneOverSmsResponse;
import ru.melnonor.idp.commands.responses.IDPOutSetResponse;
import ru.melnonor.idp.commands.responses.IDPOutStateResponse;
import ru.melnonor.idp.commands.responses.IDPPartitionBaseResponse;
import ru.melnonor.idp.commands.responses.IDPSetAreaStateResponse;
import ru.melnonor.idp.commands.responses.IDPSttPartitionsResponse;
import ru.melnonor.idp.commands.responses.IDPSttZonesResponse;
import ru.melnonor.idp.commands.responses.IDPVrOutResponse;
import ru.melnonor.idp.commands.temp.IDPGetTemperatureCommand;
import ru.melnonor.idp.commands.temp.responses.IDPGetTemperatureResponse;
import ru.melnonor.idp.connector.DeviceControlService;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.firmware.FirmwareControllerBean;
import ru.melnonor.idp.protocol.bin.filters.BinMessageFilter;
import ru.melnonor.idp.protocol.bin.filters.BinMessageParserFilter;
import ru.melnonor.idp.protocol.bin.filters.BinMessageProcessorFilter;
import ru.melnonor.idp.protocol.bin.filters.BinXTEAFilter;
import ru.melnonor.idp.protocol.bin.sessions.ConnectionMap;
import ru.melnonor.idp.protocol.bin.sessions.RitmDevice;

/**
 * TCP server for BIN devices (XTEA ciphered protocol v1/v2). Properties: HOST, PORT,
 * CONNECTION_TIMEOUT, COMMAND_TIMEOUT, XTEA_KEY, ALLOW_UNENCRYPTED and the optional SYNC_TZ (time
 * zone id for time sync, JVM zone when unset). IDP commands become protocol v1 commands whose
 * replies are turned into the IDP response classes.
 */
public class IDPTcpBinServerConnector extends IDPTcpServerConnector {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpBinServerConnector");

    /**
     * Shared with the filters: sendCommand finds the connection for an IMEI in connectionMap, and
     * session counts come from the device record in deviceMap.
     */
    private final ConnectionMap connectionMap = new ConnectionMap();
    private final DeviceMap deviceMap = new DeviceMap();
    private final DeviceControlService deviceControlService;
    private final FirmwareControllerBean firmwareController;
    /**
     * IMEIs whose login is being processed right now: one login per IMEI at a time.
     */
    private final Set<Long> logins = ConcurrentHashMap.newKeySet();

    public IDPTcpBinServerConnector(IDPMessageHandlerComposite handler, int id, String name, ManagedThreadFactory factory,
            DeviceControlService deviceControlService, FirmwareControllerBean firmwareController) {
        super(handler, id, name, false, factory);
        this.deviceControlService = deviceControlService;
        this.firmwareController = firmwareController;
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder chainBuilder) {
        // On reads, data passes through these filters in the order they are added, so the order of
        // the chain must be kept.
        chainBuilder.add(new BinXTEAFilter(this))
                .add(new BinMessageFilter(this))
                .add(new BinMessageParserFilter(this))
                .add(new BinMessageProcessorFilter(this));
    }

    public ConnectionMap getConnectionMap() {
        return connectionMap;
    }

    public DeviceMap getDeviceMap() {
        return deviceMap;
    }

    public DeviceControlService getDeviceControlService() {
        return deviceControlService;
    }

    public FirmwareControllerBean getFirmwareController() {
        return firmwareController;
    }

    public TimeZone getSyncTz() {
        // An unset or empty SYNC_TZ gives null. TimeZone.getTimeZone does not fail on an unknown
        // id; it returns GMT instead.
        String tz = getString("SYNC_TZ");
        return tz == null || tz.isEmpty() ? null : TimeZone.getTimeZone(tz);
    }

    /**
     * @return false when a login for this IMEI is already in progress
     */
    public boolean checkReLogin(long imei) {
        // Set.add returns false when the IMEI is already present, which refuses a second
        // concurrent login. The caller must call releaseLogin when its login ends, whether it
        // succeeds or fails, or every later login for that IMEI is refused.
        return logins.add(imei);
    }

    public void releaseLogin(long imei) {
        logins.remove(imei);
    }

    private static BinConnectionDescriptor descriptor(Connection c) {
        // Null when nothing is stored under "ConnectionDescriptor"; every caller below checks for
        // that.
        return (BinConnectionDescriptor) c.getAttributes().getAttribute("ConnectionDescriptor");
    }

    @Override
    public boolean hasSessionFor(long imei) {
        return getSessionsCount(imei) > 0;
    }

    @Override
    public int getSessionsCount(long imei) {
        // Counts the sessions held by the device record, not open connections, and gives 0 when
        // the IMEI has no record.
        RitmDevice rd = deviceMap.findDevice(imei);
        return rd == null ? 0 : rd.getSessions().size();
    }

    @Override
    public String getImeiByConnection(Connection c) {
        BinConnectionDescriptor cd = descriptor(c);
        // Null when the connection has no descriptor, or the descriptor has no session yet.
        return (cd != null && cd.getSession() != null) ? String.valueOf(cd.getSession().getDevice().getImeiCode()) : null;
    }

    @Override
    public void closeSessionsByImei(long imei) {
        if (!isStarted()) return;
        // IMEIs are compared as decimal strings because getImeiByConnection returns text. Every
        // matching connection is closed, not only the first.
        for (Connection c : getConnections()) {
            if (String.valueOf(imei).equals(getImeiByConnection(c))) {
                logger.log(Level.INFO, "{0}: force disconnect for {1}", new Object[]{this, String.valueOf(imei)});
                c.close();
            }
        }
    }

    @Override
    public boolean isCommandSupported(IDPCommand command) {
        // Must list the same command classes that emitCommand handles, because emitCommand throws
        // UnknownCommandException for any other class.
        return command instanceof IDPAreaArmCommand || command instanceof IDPAreaDisarmCommand
                || command instanceof IDPPartitionBaseCommand || command instanceof IDPQueryAreaStateCommand
                || command instanceof IDPFollowCommand || command instanceof IDPUnfollowCommand || command instanceof IDPQueryFollowCommand
                || command instanceof IDPOutBlockCommand || command instanceof IDPOutUnblockCommand
                || command instanceof IDPQueryOutStateCommand || command instanceof IDPQueryVrOutCommand
                || command instanceof IDPQuerySttZonesCommand || command instanceof IDPQuerySttPartitionsCommand
                || command instanceof IDPGetOutCommand || command instanceof IDPSetOutCommand || command instanceof IDPQueryOutAttrCommand
                || command instanceof IDPLockCommand || command instanceof IDPGetLockCommand
                || command instanceof IDPGetTemperatureCommand || command instanceof IDPGetElMeterCntCommand
                || command instanceof IDPGetLbsCommand || command instanceof IDPGetPhoneOverSmsCommand
                || command instanceof IDPDateTimeSyncCommand || command instanceof IDPArbitraryCommand
                || command instanceof IDPChannelInfoCommand;
    }

    @Override
    public boolean sendCommand(long imei, IDPCommand command) throws UnknownCommandException {
        // Returns false without queueing when the server is stopped, when no connection is mapped
        // for the IMEI, or when its descriptor is missing, not yet authorized or pending close. An
        // unsupported command throws even when the device is offline, because that check comes
        // first.
        if (!isStarted()) return false;
        if (!isCommandSupported(command)) {
            throw new UnknownCommandException();
        }
        Connection c = connectionMap.findByImei(imei);
        BinConnectionDescriptor ddesc = c == null ? null : descriptor(c);
        if (ddesc == null || !ddesc.isAuthorized() || ddesc.isClosePending()) {
            return false;
        }
        logger.log(Level.INFO, "{0}: sending command {1} to {2}", new Object[]{this, command, String.valueOf(imei)});
        // emitCommand runs before the enqueue, so for IDPGetLbsCommand the descriptor already
        // holds the IDP command before the protocol command can be sent.
        ddesc.enqueueCommand(emitCommand(ddesc, command));
        return true;
    }

    /**
     * Builds the protocol command for an IDP command; its callback hands the IDP response to the
     * IDP command's callback.
     */
    public BaseCommand emitCommand(BinConnectionDescriptor ddesc, IDPCommand command) {
        ServerCommandFactoryV1 f = ddesc.getCommandFactory();
        BaseCommand bc;
        // Maps the parsed structures of the device's answer to the IDP response. A null reply
        // means the callback below builds no response.
        Function<List<ParsedCommand>, Object> reply;
        if (command instanceof IDPAreaArmCommand || command instanceof IDPAreaDisarmCommand) {
            // Arm and disarm share one factory call; the boolean is true for arm.
            bc = f.areaCommand(((IDPAreaControlCommand) command).getAreaNum(), command instanceof IDPAreaArmCommand);
            // Control commands report plain success: any completed reply yields true, and its
            // content is not read.
            reply = p -> new IDPSetAreaStateResponse(true);
        } else if (command instanceof IDPPartitionBaseCommand) {
            bc = f.queryPartition();
            reply = p -> {
                // Fills the response object that the IDP command already holds, with one entry per
                // PARTITION structure, keyed by structure number. A missing area value counts as
                // 0.
                IDPPartitionBaseResponse r = ((IDPPartitionBaseCommand) command).getResponse();
                structures(p, "PARTITION").forEach(s -> r.put(s.getStructureNumber(), num(s, "area")));
                return r;
            };
        } else if (command instanceof IDPQueryAreaStateCommand) {
            bc = f.queryAreaState();
            reply = p -> {
                IDPAreaStateResponse r = new IDPAreaStateResponse();
                structures(p, "PART_STATE_ALL").forEach(s -> r.put(s.getStructureNumber(), num(s, "state")));
                return r;
            };
        } else if (command instanceof IDPFollowCommand || command instanceof IDPUnfollowCommand) {
            bc = f.followCommand(command instanceof IDPFollowCommand);
            reply = p -> new IDPFollowSetResponse(true);
        } else if (command instanceof IDPQueryFollowCommand) {
            bc = f.queryFollowState();
            // first throws IndexOutOfBoundsException when the reply has no TRACKING_MODE
            // structure; the callback turns that into onError.
            reply = p -> new IDPFollowStateResponse(first(p, "TRACKING_MODE", "enable"));
        } else if (command instanceof IDPOutBlockCommand || command instanceof IDPOutUnblockCommand) {
            bc = f.outCommand(((IDPOutControlCommand) command).getOutNum(), command instanceof IDPOutBlockCommand);
            reply = p -> new IDPOutSetResponse(true);
        } else if (command instanceof IDPQueryOutStateCommand) {
            // The out number is kept in a local so the reply reports the same output that was
            // queried.
            int out = ((IDPQueryOutStateCommand) command).getOutNum();
            bc = f.queryOutState(out);
            reply = p -> new IDPOutStateResponse(out, first(p, "VR_OUT_STATE", "state"));
        } else if (command instanceof IDPQueryVrOutCommand) {
            bc = f.queryVrOut(((IDPQueryVrOutCommand) command).getOutNum());
            reply = p -> {
                // Only the first VR_OUT structure is read, and a reply without one ends in
                // onError.
                ParsedStructure s = structures(p, "VR_OUT").get(0);
                return new IDPVrOutResponse(num(s, "allassignment"), num(s, "curassignment"), num(s, "inverse"));
            };
        } else if (command instanceof IDPQuerySttZonesCommand) {
            bc = f.querySttZones();
            reply = p -> {
                IDPSttZonesResponse r = new IDPSttZonesResponse();
                structures(p, "STT_ZONES").forEach(s -> {
                    SttZones z = new SttZones();
                    z.setNumber(num(s, "number"));
                    z.setZone(num(s, "zone"));
                    z.setArea(num(s, "area"));
                    z.setState(num(s, "state"));
                    z.setInfo(num(s, "info"));
                    z.setType(num(s, "type"));
                    r.put(z);
                });
                return r;
            };
        } else if (command instanceof IDPQuerySttPartitionsCommand) {
            bc = f.querySttPartitions();
            reply = p -> {
                IDPSttPartitionsResponse r = new IDPSttPartitionsResponse();
                structures(p, "STT_PARTITIONS").forEach(s -> {
                    SttPartitions sp = new SttPartitions();
                    sp.setNum(num(s, "number"));
                    sp.setState(num(s, "state"));
                    sp.setInfo(num(s, "info"));
                    sp.setArm(num(s, "arm"));
                    // Partitions are keyed by their number field, not by the structure number that
                    // the other handlers use.
                    r.put(sp.getNum(), sp);
                });
                return r;
            };
        } else if (command instanceof IDPGetOutCommand) {
            int out = ((IDPGetOutCommand) command).getOutNum();
            bc = f.getOut(out);
            reply = p -> new IDPGetOutResponse(out, first(p, "OUT_GET", "state"));
        } else if (command instanceof IDPSetOutCommand) {
            bc = f.setOut(((IDPSetOutCommand) command).getOutNum(), ((IDPSetOutCommand) command).isSet());
            reply = p -> new IDPSetOutResponse(true);
        } else if (command instanceof IDPQueryOutAttrCommand) {
            bc = f.queryOutAttr();
            reply = p -> {
                IDPOutAttrResponse r = new IDPOutAttrResponse();
                // Each whole OUT_ATTR structure is stored under its structure number narrowed to
                // int, leaving its fields unconverted.
                structures(p, "OUT_ATTR").forEach(s -> r.getOutAttrs().put((int) s.getStructureNumber(), s));
                return r;
            };
        } else if (command instanceof IDPLockCommand) {
            bc = f.lock(((IDPLockCommand) command).isLock(), ((IDPLockCommand) command).getMessage());
            reply = p -> new IDPLockResponse(true);
        } else if (command instanceof IDPGetLockCommand) {
            bc = f.getLock();
            // Any non-zero lock value means locked. A missing lock key reads as 0 and gives false.
            reply = p -> new IDPLockResponse(first(p, "PART_LOCK", "lock") != 0);
        } else if (command instanceof IDPGetTemperatureCommand) {
            bc = f.queryTemperature();
            reply = p -> {
                IDPGetTemperatureResponse r = new IDPGetTemperatureResponse();
                structures(p, "TEMPERATURE_GET").forEach(s -> r.getTemperature().put((int) s.getStructureNumber(), s));
                return r;
            };
        } else if (command instanceof IDPGetElMeterCntCommand) {
            bc = f.queryElMeterCnt();
            reply = p -> {
                ParsedStructure s = structures(p, "GEO_ELMETER_CNT_GET").get(0);
                // The meter fields are cast to String, so a field of another type fails the cast
                // and ends in onError. A missing field becomes null.
                return new IDPGetElMeterCntResponse((String) s.get("serialNum"), (String) s.get("t1"),
                        (String) s.get("t2"), (String) s.get("t3"), (String) s.get("t4"));
            };
        } else if (command instanceof IDPGetLbsCommand) {
            // the device answers with a SEND_LBS store request, the processor filter completes the command
            ddesc.setIdpCommand(command);
            // The IDP command is stored on the descriptor before the protocol command exists. The
            // null reply makes the callback return without completing it.
            bc = f.lbsGet();
            reply = null;
        } else if (command instanceof IDPGetPhoneOverSmsCommand) {
            bc = f.getPhoneOverSmsCommand(((IDPGetPhoneOverSmsCommand) command).getPhone(), ((IDPGetPhoneOverSmsCommand) command).getReqIdent());
            reply = p -> new IDPGetPhoneOverSmsResponse(true);
        } else if (command instanceof IDPDateTimeSyncCommand) {
            bc = f.syncDateTime(((IDPDateTimeSyncCommand) command).getSyncTz());
            // For a time sync, Boolean.TRUE is the whole result handed to the IDP callback.
            reply = p -> Boolean.TRUE;
        } else if (command instanceof IDPArbitraryCommand) {
            bc = f.arbitrary(((IDPArbitraryCommand) command).getBinData());
            // The raw protocol result goes to the IDP callback unchanged, since there is no reply
            // lambda to convert it.
            reply = null;
        } else if (command instanceof IDPChannelInfoCommand) {
            IDPChannelInfoCommand ci = (IDPChannelInfoCommand) command;
            // The descriptor's mega flag must be set on the command before channelCommand and
            // channelResponse read isMegaDevice.
            ci.setMegaDevice(ddesc.isMega());
            bc = channelCommand(f, ci);
            reply = p -> channelResponse(ci, p);
        } else {
            throw new UnknownCommandException();
        }
        // Without an IDP callback no protocol callback is attached, so the reply lambda never
        // runs.
        if (command.getCallback() != null) {
            bc.setCallback(new CommandCallback() {
                @Override
                public void onCompleted(BaseCommand bcmd, Object result) {
                    // With a null reply, only arbitrary commands get a result passed through; for
                    // LBS nothing is reported from here.
                    if (reply == null) {
                        if (command instanceof IDPArbitraryCommand) {
                            command.getCallback().onCompleted(command, result);
                        }
                        return;
                    }
                    Object data;
                    try {
                        if (result instanceof ReadResponseV1) { // the processor filter has already read the data once
                            ((ReadResponseV1) result).getIndexedCommands().forEach(d -> d.getData().rewind());
                        }
                        // Results other than ReadResponseV1 give an empty list. Lambdas that need
                        // a structure then throw and report onError, while control commands still
                        // report success.
                        List<ParsedCommand> parsed = result instanceof ReadResponseV1
                                ? CommandTemplates.parseCommands((ReadResponseV1) result) : java.util.Collections.emptyList();
                        data = reply.apply(parsed);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "{0}: bad reply for {1}: {2}", new Object[]{IDPTcpBinServerConnector.this, command, e.toString()});
                        command.getCallback().onError(command);
                        return;
                    }
                    command.getCallback().onCompleted(command, data);
                }

                @Override
                public void onError(BaseCommand bcmd) {
                    // Protocol-level failures are forwarded with the IDP command in place of the
                    // protocol command.
                    command.getCallback().onError(command);
                }
            });
        }
        return bc;
    }

    /**
     * Picks the protocol request for one channel-info step. Mega devices get the mg requests and
     * others the older ones. MG_ACTIVE_SIM has only the mega form, and any cmd not listed falls to
     * the esp info request.
     */
    private static BaseCommand channelCommand(ServerCommandFactoryV1 f, IDPChannelInfoCommand ci) {
        boolean mega = ci.isMegaDevice();
        // A channels-info command always begins with the SIM info request, whatever its cmd is.
        if (ci instanceof IDPChannelsInfoCommand) {
            return mega ? f.mgSimImsi() : f.deviceInfo1Request();
        }
        ChannelInfoCmd cmd = ci.getCmd();
        // A single channel-info command without a cmd cannot be built, so it is rejected before
        // anything is queued.
        if (cmd == null) {
            throw new UnknownCommandException();
        }
        switch (cmd) {
            case SIM_INFO:
                return mega ? f.mgSimImsi() : f.deviceInfo1Request();
            case MG_ACTIVE_SIM:
                return f.mgSimActive();
            case GSM_SIGNAL_LEVEL:
                return mega ? f.mgMobSigLevel() : f.gsmSigLevelRequest();
            case LAN_CONNECTED:
                return mega ? f.mgGetNet() : f.getNetRequest();
            default:
                return mega ? f.mgEspInfo() : f.espInfoRequest();
        }
    }

    /**
     * Fills the IDP command's channel response from the parsed structures. A channels-info command
     * records both SIMs as channels, adds SIM info and sets nextCmd to the following step:
     * MG_ACTIVE_SIM for mega devices, GSM_SIGNAL_LEVEL otherwise. A single command stores the one
     * value its cmd asked for.
     */
    private static Object channelResponse(IDPChannelInfoCommand ci, List<ParsedCommand> p) {
        IDPChannelInfoResponse r = ci.getChannelResponse();
        // The signal level is stored under the command's SIM channel, which is SIM_1 when none is
        // set.
        SessionChannelType sim = ci.getSimChannel() != null ? ci.getSimChannel() : SessionChannelType.SIM_1;
        if (ci instanceof IDPChannelsInfoCommand) {
            IDPChannelsInfoCommand cs = (IDPChannelsInfoCommand) ci;
            cs.getChannels().add(SessionChannelType.SIM_1);
            cs.getChannels().add(SessionChannelType.SIM_2);
            if (ci.isMegaDevice()) {
                List<ParsedStructure> sims = structures(p, "MG_SIM_IMSI");
                // At most two structures are used: the first maps to SIM_1 and the second to
                // SIM_2. With three MG_SIM_IMSI structures, the third is ignored.
                for (int i = 0; i < sims.size() && i < 2; i++) {
                    r.addMgGsmInfo(i == 0 ? SessionChannelType.SIM_1 : SessionChannelType.SIM_2, sims.get(i));
                }
                cs.setNextCmd(ChannelInfoCmd.MG_ACTIVE_SIM);
            } else {
                // Non-mega devices have SIM_1 set as active before their info is added, so each
                // entry is tagged with SIM_1 as the active channel.
                cs.setActiveChannel(SessionChannelType.SIM_1);
                List<ParsedStructure> infos = structures(p, "VER_INFO1");
                for (int i = 0; i < infos.size() && i < 2; i++) {
                    r.addGsmInfo(i == 0 ? SessionChannelType.SIM_1 : SessionChannelType.SIM_2, cs.getActiveChannel(), infos.get(i));
                }
                cs.setNextCmd(ChannelInfoCmd.GSM_SIGNAL_LEVEL);
            }
            r.addCommandData(ci);
            return r;
        }
        r.addCommandData(ci);
        // getCmd is not null here, because channelCommand rejected a null cmd when this command
        // was built.
        switch (ci.getCmd()) {
            case SIM_INFO:
                List<ParsedStructure> s = structures(p, ci.isMegaDevice() ? "MG_SIM_IMSI" : "VER_INFO1");
                for (int i = 0; i < s.size() && i < 2; i++) {
                    SessionChannelType t = i == 0 ? SessionChannelType.SIM_1 : SessionChannelType.SIM_2;
                    if (ci.isMegaDevice()) {
                        r.addMgGsmInfo(t, s.get(i));
                    } else {
                        r.addGsmInfo(t, SessionChannelType.SIM_1, s.get(i));
                    }
                }
                break;
            case MG_ACTIVE_SIM:
                // firstAny reads the key from the reply's very first structure, whatever its name.
                // The int is narrowed to a byte, so values above 127 wrap, for example 200 becomes
                // -56.
                r.addMgActiveInfo((byte) firstAny(p, "simNum"));
                break;
            case GSM_SIGNAL_LEVEL:
                r.addGsmSignalLevel(sim, (byte) firstAny(p, "level"));
                break;
            case LAN_CONNECTED:
                r.addLanConnected((byte) firstAny(p, "info"));
                break;
            default:
                // The value passed to addWiFiLevel comes from the level key on mega devices and
                // from p3 on others.
                r.addWiFiLevel((byte) (ci.isMegaDevice() ? firstAny(p, "level") : firstAny(p, "p3")));
        }
        return r;
    }

    /**
     * Gathers the structures of every command with that name, in reply order. It returns an empty
     * list when none match, never null.
     */
    private static List<ParsedStructure> structures(List<ParsedCommand> parsed, String name) {
        List<ParsedStructure> ret = new java.util.ArrayList<>();
        for (ParsedCommand c : parsed) {
            if (name.equals(c.getName())) {
                ret.addAll(c.getStructures());
            }
        }
        return ret;
    }

    private static int num(Map<String, Object> s, String key) {
        Object v = s.get(key);
        // A missing key reads as 0. A non-numeric value, such as a String, throws
        // ClassCastException, which the reply callback reports as onError.
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static int first(List<ParsedCommand> parsed, String name, String key) {
        // Throws IndexOutOfBoundsException when no structure of that name exists, instead of
        // returning a default.
        return num(structures(parsed, name).get(0), key);
    }

    private static int firstAny(List<ParsedCommand> parsed, String key) {
        // Takes the first command's first structure without checking its name, and throws when the
        // reply is empty.
        return num(parsed.get(0).getStructures().get(0), key);
    }

}
