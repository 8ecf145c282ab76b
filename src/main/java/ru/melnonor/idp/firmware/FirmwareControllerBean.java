/*
 * Drives firmware updates of devices connected over binary TCP sessions, and reports each device's
 * upload status. Per-IMEI progress lives in two static maps, one for the main (upper) board and
 * one for the lower board of twin devices. Each built command carries a callback that re-enters
 * processUpdateEx, which picks the next command from the last one recorded: BOOT_SER blocks, then
 * CRC, then WRITE, then a close. For twin devices, an up-to-date upper board leads to an RS485
 * address query, a version query and the same sequence for the lower board. A self-rearming timer
 * runs FirmwareUpdaterBean every 30 seconds.
 */
package ru.melnonor.idp.firmware;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.CommandCallback;
import ru.melnonor.bin2.commands.v1.BootSerCommand;
import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.entities.FirmwareObject;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.facades.FirmwareObjectFacade;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.IDPTcpBinServerConnector;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.protocol.bin.sessions.RitmDevice;

/**
 * Bean-managed concurrency means the container adds no locking, so login handling, command
 * callbacks, status queries and the timer may run at once. Shared state is therefore kept in
 * concurrent maps and an atomic flag.
 */
@LocalBean
@Singleton(name = "FirmwareControllerBean")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@SuppressWarnings("checkstyle:visibilitymodifier")
public class FirmwareControllerBean {

    private static final Logger LOG = Logger.getLogger(FirmwareControllerBean.class.getName());

    /**
     * Delay before each persistence run. The timer is single-action and is re-created only after a
     * run ends, so two runs never overlap.
     */
    private static final long STORE_TO_DB_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    /**
     * Set on destroy and checked before and after each timer run, so that the timer chain stops
     * after shutdown.
     */
    static final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Status codes returned by getStatus: 0 when the firmware string is missing or shorter than 9
     * characters, 1 when an update can be offered, 2 when none applies or the manifest is not yet
     * loaded, 3 while the upper board is being flashed, 4 while the lower board is.
     */
    private static final int FIRMWARE_UPLOAD_UNKNOWN = 0;
    static final int FIRMWARE_UPLOAD_AVAILABLE = 1;
    private static final int FIRMWARE_UPLOAD_NONE = 2;
    private static final int FIRMWARE_UPLOAD_PROCESS = 3;
    private static final int FIRMWARE_UPLOAD_LOWER_PROCESS = 4;

    /**
     * Cache from a raw device firmware string to its Utils.prepareRev form, shared by onLogin and
     * getStatus so each string is prepared once.
     */
    private static final Map<String, String> REVISIONS_MAP = new ConcurrentHashMap<>();

    /**
     * Upper-board state keyed by IMEI. remove(key) is overridden so that dropping an entry also
     * drops its UUID from FirmwareLoaderBean.FIRMWARE_LOCK_MAP. Only removal through remove(key)
     * does this; other ways of deleting entries do not touch the lock map.
     */
    static final Map<Long, FirmwareInfo> FIRMWARE_MAP = new ConcurrentHashMap<Long, FirmwareInfo>() {
        @Override
        public FirmwareInfo remove(Object key) {
            final FirmwareInfo ret = super.remove(key);
            if (ret != null) {
                FirmwareLoaderBean.FIRMWARE_LOCK_MAP.remove(ret.getUuid());
            }
            return ret;
        }
    };

    /**
     * Lower-board state keyed by IMEI, with the same lock cleanup on remove. Entries are created
     * by getLowerFirmwareInfo after a version reply and removed by disconnectAfterUpdateLower once
     * the lower board is written.
     */
    static final Map<Long, FirmwareInfo> LOWER_FIRMWARE_MAP = new ConcurrentHashMap<Long, FirmwareInfo>() {
        @Override
        public FirmwareInfo remove(Object key) {
            final FirmwareInfo ret = super.remove(key);
            if (ret != null) {
                FirmwareLoaderBean.FIRMWARE_LOCK_MAP.remove(ret.getUuid());
            }
            return ret;
        }
    };

    @Resource
    private TimerService timerService;

    @EJB
    private ObjFacade objFacade;

    @EJB
    private IDPConnectorMap idpConnectorMap;

    @EJB
    private FirmwareTimerBean firmwareTimerBean;

    @EJB
    private FirmwareLoaderBean firmwareLoaderBean;

    @EJB
    private FirmwareUpdaterBean firmwareUpdaterBean;

    @EJB
    private FirmwareObjectFacade firmwareObjectFacade;

    @EJB
    private FirmwareProcessorBean firmwareProcessorBean;

    @PostConstruct
    public void init() {
        // Starts the first persistence run 30 seconds after construction. The TimerConfig is
        // non-persistent, so the timer does not outlive the server.
        timerService.createSingleActionTimer(STORE_TO_DB_TIMEOUT, new TimerConfig(null, false));
    }

    @PreDestroy
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void destroy() {
        stopped.set(true);
    }

    @Timeout
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void timeoutAlive() {
        // After shutdown, return without re-arming, which ends the chain.
        if (stopped.get()) {
            return;
        }
        try {
            // Any Throwable is logged rather than propagated, so the finally block still re-arms
            // the timer after a failed run.
            firmwareUpdaterBean.updateFirmware();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Unable to store some FirmwareObjects to DB", t);
        } finally {
            if (!stopped.get()) {
                timerService.createSingleActionTimer(STORE_TO_DB_TIMEOUT, new TimerConfig(null, false));
            }
        }
    }

    /**
     * Switches the updating flag of the IMEI's upper FirmwareObject and acts on the change: true
     * starts flashing from the first block, false records the end date. For a twin device whose
     * upper board is already current, turning it on with a ready lower entry starts the
     * lower-board path instead and returns early. In that path, the lower flag is set before the
     * command is enqueued and reverted if enqueuing throws.
     */
    public void setUpdating(Long imei, boolean update) {
        LOG.log(Level.FINEST, "setUpdating(): start for imei = {0}, updating = {1}",
                new Object[] {String.valueOf(imei), update});
        final FirmwareInfo info = FIRMWARE_MAP.get(imei);
        // Nothing happens for an IMEI with no entry; entries come from getFirmwareInfo, which
        // onLogin and getStatus call.
        if (info == null) {
            LOG.log(Level.INFO, "{0}: No FirmwareInfo for {1}, state: {2}", new Object[] {this, String.valueOf(imei), update});
            return;
        }
        LOG.log(Level.FINEST, "setUpdating(): FirmwareInfo for {0}: {1}", new Object[] {String.valueOf(imei), info});
        FirmwareObject fo = info.getFirmwareObject();
        // The old value is kept so that the transition below fires only on a real change. Calling
        // twice with the same value does nothing after the twin-device handling.
        final boolean prevState = fo.isUpdating();
        fo.setUpdating(update);
        if (update && info.isTwinDevice()) {
            if (fo.isFirmwareUpToDate()) {
                final FirmwareInfo lowerInfo = LOWER_FIRMWARE_MAP.get(imei);
                if (lowerInfo != null && lowerInfo.isUpdateReady()) {
                    final BinConnectionDescriptor desc = findDescriptor(imei);
                    if (desc != null) {
                        LOG.log(Level.FINEST, "setUpdating(): trying to start update lower mounting board for infos: {0}; {1}",
                                new Object[] {info, lowerInfo});
                        lowerInfo.getFirmwareObject().setUpdating(true);
                        try {
                            desc.enqueueCommand(getSetAddrRS485Command(info, desc, true));
                        } catch (Exception e) {
                            lowerInfo.getFirmwareObject().setUpdating(false);
                            LOG.log(Level.SEVERE, "setUpdating", e);
                        }
                        return;
                    } else {
                        LOG.log(Level.INFO, "{0}: No descriptor for {1}", new Object[] {this, String.valueOf(imei)});
                    }
                }
            }
            // Reached when the upper board is not current, no lower entry is ready, or the device
            // is offline. Clearing upperUpdated makes the upper board be flashed first.
            info.setUpperUpdated(false);
        }
        LOG.log(Level.FINEST, "setUpdating(): for imei = {0}, update = {1}, prevState = {2}",
                new Object[] {String.valueOf(imei), update, prevState});
        // trigger update process
        if (prevState != update) {
            // Resetting to NONE and block 0 makes the next processUpdate send BOOT_SER from the
            // first block. For example, a WRITE left over from an earlier run would otherwise lead
            // to the close branch.
            info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_NONE);
            fo.setLastBlock(0);
            if (update) {
                final BinConnectionDescriptor desc = findDescriptor(imei);
                // The begin date is set even when the device is offline. The flag stays true, so
                // onLogin later resumes through processUpdateEx if the firmware is still not
                // current.
                fo.setBeginDate(new Date());
                if (desc != null) {
                    processUpdateEx(desc, info, false);
                } else {
                    LOG.log(Level.INFO, "{0}: No descriptor for {1}", new Object[] {this, String.valueOf(imei)});
                }
            } else {
                fo.setEndDate(new Date());
                info.setUpperUpdated(false);
            }
        }
    }

    /**
     * Each row is read as oo[0] = IMEI (Long) and oo[2] = raw firmware string. The result maps
     * each IMEI to {status, percent}. The device JSON timestamp is read once, so every row's
     * conditional load compares against the same value. A repeated IMEI keeps the last row's
     * result.
     */
    public Map<Long, Object[]> getStatuses(List<Object[]> l) {
        final Map<Long, Object[]> ret = new HashMap<>();
        final Date deviceJsonTs = firmwareLoaderBean.getDeviceJsonTs();
        for (Object[] oo : l) {
            final Long imei = (Long) oo[0];
            final String firmware = (String) oo[2];
            // Out-parameter for getStatus. It stays 0 unless a branch there sets a progress value.
            final AtomicInteger percent = new AtomicInteger();
            final int status = getStatus(imei, firmware, percent, deviceJsonTs);
            ret.put(imei, new Object[] {status, percent.get()});
        }
        return ret;
    }

    /**
     * Takes the firmware string from the live session first and falls back to the DB object. A
     * null timestamp is passed on to the conditional loads. Returns 0 when neither source gives a
     * version.
     */
    public int getStatus(Long imei, AtomicInteger percent) {
        String version = findFirmware(imei);
        if (null == version) {
            final Obj o = objFacade.find(imei);
            if (o == null) {
                LOG.warning("No object with imei = " + imei + " exits in DB");
                // The IMEI no longer exists in the DB, so its cached state is dropped. The
                // overridden remove also releases lock entries.
                FIRMWARE_MAP.remove(imei);
                LOWER_FIRMWARE_MAP.remove(imei);
            } else {
                version = o.getFirmware();
            }
        }
        if (null == version) {
            return FIRMWARE_UPLOAD_UNKNOWN;
        }
        return getStatus(imei, version, percent, null);
    }

    /**
     * Handles a device login. It normalizes the reported revision, gets or creates the upper entry
     * and loads its firmware unconditionally. It then chooses one of three paths: RS485 probing
     * for a twin device whose upper board is current, ending the update for a current single-board
     * device, or continuing the upper update with login=true.
     */
    public void onLogin(BinConnectionDescriptor desc) {
        final RitmDevice rd = desc.getSession().getDevice();
        final String firmware = REVISIONS_MAP.computeIfAbsent(rd.getFirmware(), Utils::prepareRev);
        final FirmwareInfo info = getFirmwareInfo(rd.getImeiCode(), firmware);

        // cancel any pending disconnect timer
        if (info.isTwinDevice()) {
            // A login cancels the disconnect timer armed during VER_INFO or BOOT_WRITE of an
            // earlier lower-board step.
            firmwareTimerBean.cancelDisconnectTimer(info.getImei());
        }

        FirmwareObject fo = info.getFirmwareObject();
        // The reported revision is recorded before the up-to-date check, so that check reflects
        // what the device runs now.
        fo.setOldFirmware(firmware);
        firmwareLoaderBean.loadUnconditionally(info);

        final boolean firmwareUpToDate = fo.isFirmwareUpToDate();
        LOG.log(Level.FINEST, "onLogin(): start for {0}, firmwareUpToDate = {1}",
                new Object[] {info, firmwareUpToDate});
        if (firmwareUpToDate) {
            if (info.isTwinDevice()) {
                desc.enqueueCommand(getSetAddrRS485Command(info, desc, true));
            } else {
                // If no update was flagged, this changes nothing, because setUpdating acts only on
                // a transition.
                setUpdating(fo.getImei(), false);
            }
        } else {
            // login=true lets a recorded WRITE go on through initProcessUpdate instead of closing
            // the connection again.
            processUpdateEx(desc, info, true);
        }
    }

    /**
     * Scans only the TCP binary server connectors and returns the descriptor stored under the
     * "ConnectionDescriptor" attribute of the first connection found for the IMEI. Returns null
     * when no connector holds that IMEI, or when the attribute is unset.
     */
    public BinConnectionDescriptor findDescriptor(long imei) {
        if (idpConnectorMap.getConnectors().isEmpty()) {
            return null;
        }
        final Iterator<IDPConnector> iter = idpConnectorMap.getConnectors().iterator();
        while (iter.hasNext()) {
            final IDPConnector idpc = iter.next();
            if (!(idpc instanceof IDPTcpBinServerConnector)) {
                continue;
            }
            Connection conn = ((IDPTcpBinServerConnector) idpc).getConnectionMap().findByImei(imei);
            if (null != conn) {
                return (BinConnectionDescriptor) conn.getAttributes().getAttribute("ConnectionDescriptor");
            }
        }
        return null;
    }

    /**
     * Creates the entry at most once per IMEI. It reuses the DB FirmwareObject when one exists;
     * otherwise it creates a new one with both old and new firmware set to version. The version
     * argument matters only when the entry is created; an existing entry is returned unchanged.
     */
    public FirmwareInfo getFirmwareInfo(Long imei, String version) {
        return FIRMWARE_MAP.computeIfAbsent(imei, k -> {
            FirmwareObject fObj = firmwareObjectFacade.find(k);
            if (fObj == null) {
                fObj = new FirmwareObject(k, false);
                fObj.setOldFirmware(version);
                fObj.setNewFirmware(version);
            }
            return FirmwareInfo.buildUpperInfo(fObj);
        });
    }

    /**
     * Unlike getFirmwareInfo, this overwrites the old firmware of an existing entry on every call,
     * so the version from the latest reply is stored. upperUpdated is set to true each time.
     */
    private FirmwareInfo getLowerFirmwareInfo(Long imei, String version) {
        LOG.log(Level.FINEST, "getLowerFirmwareInfo(): start for imei = {0}, version = {1}",
                new Object[] {String.valueOf(imei), version});
        final FirmwareInfo info = LOWER_FIRMWARE_MAP.computeIfAbsent(imei, k -> {
            LOG.log(Level.FINEST, "getLowerFirmwareInfo(): info is null");
            final FirmwareObject fObj = new FirmwareObject(k, true);

            fObj.setOldFirmware(version);

            return FirmwareInfo.buildLowerInfo(fObj);
        });
        info.getFirmwareObject().setOldFirmware(version);
        info.setUpperUpdated(true);
        return info;
    }

    /**
     * Does nothing when the device has no live connection.
     */
    public void disconnectAfterUpdateLower(long imei) {
        BinConnectionDescriptor desc = findDescriptor(imei);
        if (null != desc) {
            disconnectAfterUpdateLower(desc, imei);
        }
    }

    /**
     * Drops both entries for the IMEI and, through the overridden remove, their lock entries.
     */
    public void removeByImei(long imei) {
        FIRMWARE_MAP.remove(imei);
        LOWER_FIRMWARE_MAP.remove(imei);
    }

    /**
     * Closes the live connection, if any, and sets the upper lastCmd to RS485. When the upper
     * update is marked complete, processUpdateLower then restarts from the address query. This
     * requires an upper entry to exist for the IMEI.
     */
    public void disconnectHangingVerInfo(long imei) {
        final BinConnectionDescriptor desc = findDescriptor(imei);
        if (desc != null) {
            desc.getPeer().close();
        }
        FirmwareInfo info = FirmwareControllerBean.FIRMWARE_MAP.get(imei);
        info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_RS485);
    }

    private void disconnectAfterUpdateLower(BinConnectionDescriptor desc, long imei) {
        LOG.log(Level.FINEST, "disconnectAfterUpdateLower(): start for imei = {0}", String.valueOf(imei));
        // The lower entry is removed first, so only the first of two concurrent calls closes the
        // connection and ends the update. The upper flag is cleared directly, not through
        // setUpdating.
        final FirmwareInfo lowerInfo = LOWER_FIRMWARE_MAP.remove(imei);
        if (lowerInfo != null) {
            LOG.log(Level.FINEST, "disconnectAfterUpdateLower(): LOWER firmware info was found for imei = {0}", String.valueOf(imei));
            desc.getPeer().close();
            final FirmwareObject fObj = FIRMWARE_MAP.get(imei).getFirmwareObject();
            fObj.setUpdating(false);
            fObj.setEndDate(new Date());
        }
    }

    //------------------ Команды ----------------------------//
    private BaseCommand getVerInfoCommand(final FirmwareInfo info, final BinConnectionDescriptor desc, final byte addr) {
        // Builds a version request to the lower board at the given RS485 address, and records
        // VER_INFO as the last command before sending. A version reply creates or refreshes the
        // lower entry, and an upgradable lower board starts flashing at that address. A missing
        // version ends the upper update.
        LOG.log(Level.FINEST, "getVerInfoCommand(): start for {0}, addr = {1}", new Object[] {info, addr});

        final BaseCommand res = desc.getCommandFactory().deviceInfoRequest(addr);
        info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_VER_INFO);
        // For twin devices, a FirmwareTimerBean timer is armed once the write finishes, whether it
        // succeeded or failed. The reply callback cancels it.
        if (info.isTwinDevice()) {
            res.setCompletionHandler(new CompletionHandler<Object>() {

                @Override
                public void cancelled() {
                    //ignore
                }

                @Override
                public void failed(Throwable throwable) {
                    firmwareTimerBean.createDisconnectTimerAtVerInfo(info.getImei());
                }

                @Override
                public void completed(Object result) {
                    firmwareTimerBean.createDisconnectTimerAtVerInfo(info.getImei());
                }

                @Override
                public void updated(Object result) {
                    //ignore
                }
            });
        }

        res.setCallback(new CommandCallback() {
            @Override
            public void onCompleted(BaseCommand command, Object data) {
                LOG.fine("getVerInfoCommand.onCompleted(): start");
                try {
                    // Cancelled first, so the timer cannot fire while the reply is handled.
                    firmwareTimerBean.cancelDisconnectTimer(info.getImei());
                    final String version = FirmwareCmdHelper.getVersionFromVerInfoResponse(data);
                    if (version == null) {
                        LOG.log(Level.WARNING, "Error read firmware for lower mounting board, addr: {0}",
                                new Object[] {addr});
                        setUpdating(info.getImei(), false);
                    } else {
                        final FirmwareInfo lowerInfo = getLowerFirmwareInfo(info.getImei(), version);
                        LOG.log(Level.FINEST, "getVerInfoCommand.onCompleted(): for {0}; lowerInfo {1}",
                                new Object[] {info, lowerInfo});
                        lowerInfo.preventDoubleBootWrite();
                        firmwareLoaderBean.loadUnconditionally(lowerInfo);
                        boolean upgradable = lowerInfo.getFirmwareObject().isUpgradable();
                        LOG.log(Level.FINEST, "getVerInfoCommand.onCompleted(): for {0}, upgradable = {1}",
                                new Object[] {lowerInfo, upgradable});
                        // Both boards are flagged as updating. Recording BOOT_SER makes both
                        // processUpdate and processUpdateLower choose getUpdateBinCommand(false),
                        // starting the block writes at the stored address.
                        if (upgradable) {
                            info.getFirmwareObject().setUpdating(true);
                            lowerInfo.getFirmwareObject().setUpdating(true);
                            lowerInfo.setDeviceAddr(addr);
                            lowerInfo.setLastCmd(FirmwareCommand.FIRMWARE_CMD_BOOT_SER);
                            processUpdateEx(desc, lowerInfo, false);
                        } else {
                            // The lower board needs nothing, so the whole update ends if the upper
                            // flag is still set.
                            lowerInfo.getFirmwareObject().setUpdating(false);
                            if (info.getFirmwareObject().isUpdating()) {
                                setUpdating(info.getImei(), false);
                            }
                        }
                    }
                } finally {
                    LOG.fine("getVerInfoCommand.onCompleted() finish");
                }
            }

            @Override
            public void onError(BaseCommand command) {
                LOG.log(Level.WARNING, "Error write firmware update command {0}", new Object[] {command});
                // cancel disconnect timer
                firmwareTimerBean.cancelDisconnectTimer(info.getImei());
                // Re-enters with the upper info and lastCmd VER_INFO. Only processUpdateLower
                // handles VER_INFO, restarting with the address query; the main switch in
                // processUpdate sends nothing for it.
                processUpdateEx(desc, info, false);
            }

        });

        LOG.log(Level.FINEST, "getVerInfoCommand(): finish for {0}: {1}", new Object[] {info, res});
        return res;
    }

    /**
     * Builds the RS485 address query. first=true marks the upper board updated and stamps the
     * start time of the lower update. Retries pass false, so that start time is kept.
     */
    private BaseCommand getSetAddrRS485Command(final FirmwareInfo info, final BinConnectionDescriptor desc, boolean first) {
        LOG.log(Level.FINEST, "getSetAddrRS485Command(): start for {0}, first = {1}",
                new Object[] {info, first});
        if (first) {
            info.setUpperUpdated(true);
            info.setUpdateLowerStart(new Date());
        }
        info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_RS485);

        final BaseCommand res = desc.getCommandFactory().setAddrRS485();

        res.setCallback(new CommandCallback() {

            @Override
            public void onCompleted(BaseCommand command, Object data) {
                LOG.fine("getSetAddrRS485Command.onCompleted(): start");
                try {
                    final byte addr = FirmwareCmdHelper.getRS485addressFromResponse(data);
                    // An address of -1 means the lower board gave no usable address. The same
                    // query is resent until info.isTimeoutExceeds(), and then the update ends. For
                    // example, replies -1, -1, 5 cause two retries and then a VER_INFO to address
                    // 5.
                    final boolean deviceAddr = -1 == addr;
                    LOG.log(Level.FINEST, "getSetAddrRS485Command.onCompleted(): deviceAddr = {0}",
                            deviceAddr);
                    if (deviceAddr) {
                        final boolean timeoutExceeds = info.isTimeoutExceeds();
                        LOG.log(Level.FINEST, "getSetAddrRS485Command.onCompleted(): timeoutExceeds = {0}",
                                timeoutExceeds);
                        if (timeoutExceeds) {
                            setUpdating(info.getImei(), false);
                        } else {
                            desc.enqueueCommand(getSetAddrRS485Command(info, desc, false));
                        }
                    } else {
                        final BaseCommand cmd = getVerInfoCommand(info, desc, addr);
                        // The follow-up version request takes the address command's timestamp.
                        cmd.setTs(res.getTs());
                        desc.enqueueCommand(cmd);
                    }
                } finally {
                    LOG.fine("getSetAddrRS485Command.onCompleted(): finish");
                }
            }

            @Override
            public void onError(BaseCommand command) {
                LOG.log(Level.WARNING, "Error write firmware update command {0}", command);
                // Re-enters with RS485 as the last command, so processUpdateLower sends the
                // address query again.
                processUpdateEx(desc, info, false);
            }

        });

        LOG.log(Level.FINEST, "getSetAddrRS485Command(): finish for {0}: {1}", new Object[] {info, res});
        return res;
    }

    /**
     * Builds the next flashing command. wasCrc=true gives bootWrite (WRITE). Otherwise, a writable
     * object gives the next data block (BOOT_SER), and a non-writable one gives the CRC check
     * (CRC). When in-memory state is inconsistent, it resets the update state and returns null,
     * and callers then enqueue nothing.
     */
    private BaseCommand getUpdateBinCommand(final FirmwareInfo info, final BinConnectionDescriptor desc, boolean wasCrc) throws Exception {
        LOG.log(Level.FINEST, "getUpdateBinCommand(): start for {0}, wasCrc = {1}",
                new Object[] {info, wasCrc});
        final FirmwareObject fo = info.getFirmwareObject();
        BaseCommand res;
        if (wasCrc) {
            res = desc.getCommandFactory().bootWrite(info.getDeviceAddr());
            info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_WRITE);
            // For the lower board, a boot-write timer is armed once the write finishes. The WRITE
            // case in processUpdateLower cancels it.
            if (info.isLower()) {
                LOG.log(Level.FINEST, "getUpdateBinCommand(): creating disconnect timer for {0}", info);
                res.setCompletionHandler(new CompletionHandler<Object>() {

                    @Override
                    public void cancelled() {
                        //ignore
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        firmwareTimerBean.createDisconnectTimerAtBootWrite(info.getImei());
                    }

                    @Override
                    public void completed(Object result) {
                        firmwareTimerBean.createDisconnectTimerAtBootWrite(info.getImei());
                    }

                    @Override
                    public void updated(Object result) {
                        //ignore
                    }
                });
            }
        } else {
            if (fo.isWritable()) {
                LOG.fine("getUpdateBinCommand(): write in progress");
                // A newer firmware may be loaded mid-update, so validity is checked only after the
                // reload.
                firmwareLoaderBean.loadIfNewAvailable(info, false);
                if (!info.isValid()) {
                    LOG.log(Level.WARNING, "Abort BOOT_SER cmd due to inconsistent state of objects in memory after reload RTM: {0}", info);
                    info.resetUpdateState();
                    return null;
                }
                ByteBuffer nextBlock = firmwareProcessorBean.getNextFirmwareBlock(info);
                if (nextBlock == null) {
                    LOG.log(Level.WARNING, "Abort BOOT_SER cmd due to null next block: {0}", info);
                    info.resetUpdateState();
                    return null;
                }
                // The block index goes out with the data. It advances in the callback only after
                // the device confirms, so the same index is rebuilt after an error.
                res = desc.getCommandFactory().bootSer(fo.getLastBlock(), nextBlock, info.getDeviceAddr());
                info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_BOOT_SER);
            } else {
                if (!info.isCrcReady()) {
                    LOG.log(Level.WARNING, "Abort factoring cmd due to inconsistent state of objects in memory: {0}", info);
                    info.resetUpdateState();
                    return null;
                }
                // The CRC command carries the firmware capacity and checksum for the device to
                // verify.
                res = desc.getCommandFactory().bootCrc32(info.getCapacity(), info.getFirmwareCrc(),
                        info.getDeviceAddr());
                info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_CRC);
            }
        }
        res.setCallback(new CommandCallback() {

            @Override
            public void onCompleted(BaseCommand command, Object data) {
                LOG.fine("getUpdateBinCommand.onCompleted(): start");
                try {
                    // Only BOOT_SER advances the block counter. CRC and WRITE rely on the lastCmd
                    // set above to move processUpdate to the next stage.
                    if (res instanceof BootSerCommand) {
                        info.shiftLastBlock(1);
                    }
                    processUpdateEx(desc, info, false);
                } finally {
                    LOG.fine("getUpdateBinCommand.onCompleted(): finish");
                }
            }

            @Override
            public void onError(BaseCommand command) {
                LOG.log(Level.WARNING, "Error write firmware update command {0}", new Object[] {command});
                // lastCmd is unchanged on error, so the same step is rebuilt and sent again.
                processUpdateEx(desc, info, false);
            }

        });

        LOG.log(Level.FINEST, "getUpdateBinCommand(): finish for {0}: {1}", new Object[] {info, res});
        return res;
    }

    /**
     * Any exception drops both entries for the IMEI of the session on desc, which may not be the
     * IMEI of info, and releases their locks. The next getFirmwareInfo rebuilds upper state from
     * the DB.
     */
    private void processUpdateEx(BinConnectionDescriptor desc, FirmwareInfo info, boolean login) {
        try {
            LOG.log(Level.FINEST, "processUpdateEx(): start for {0}, login = {1}",
                    new Object[] {info, login});
            processUpdate(desc, info, login);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Error processUpdate: {0}", new Object[] {ex});
            FIRMWARE_MAP.remove(desc.getSession().getDevice().getImeiCode());
            LOWER_FIRMWARE_MAP.remove(desc.getSession().getDevice().getImeiCode());
        }
    }

    /**
     * Chooses the next command for a twin device whose upper update is complete. RS485 and
     * VER_INFO restart the address query. NONE and BOOT_SER send blocks, CRC leads to the write,
     * and WRITE cancels the timer and finishes the lower board. Any other command sends nothing.
     */
    private void processUpdateLower(BinConnectionDescriptor desc, FirmwareInfo info) throws Exception {
        BaseCommand resCmd = null;
        LOG.log(Level.FINEST, "processUpdateLower(): start for {0}", info);
        switch (info.getLastCmd()) {
            case FIRMWARE_CMD_RS485:
            case FIRMWARE_CMD_VER_INFO:
                resCmd = getSetAddrRS485Command(info, desc, true);
                break;
            case FIRMWARE_CMD_NONE:
            case FIRMWARE_CMD_BOOT_SER:
                resCmd = getUpdateBinCommand(info, desc, false);
                break;
            case FIRMWARE_CMD_CRC:
                resCmd = getUpdateBinCommand(info, desc, true);
                break;
            case FIRMWARE_CMD_WRITE:
                firmwareTimerBean.cancelDisconnectTimer(info.getImei());
                disconnectAfterUpdateLower(desc, info.getImei());
                break;
        }
        if (resCmd != null) {
            desc.enqueueCommand(resCmd);
        }
    }

    /**
     * Does nothing unless the object is flagged as updating. Twin devices with a completed upper
     * update go to processUpdateLower. Otherwise NONE and BOOT_SER send blocks and CRC sends the
     * write. WRITE closes the connection, or, on login, goes through initProcessUpdate. RS485 and
     * VER_INFO produce nothing here.
     */
    private void processUpdate(BinConnectionDescriptor desc, FirmwareInfo info, boolean login) throws Exception {
        final FirmwareObject fo = info.getFirmwareObject();
        final boolean updating = fo.isUpdating();
        LOG.log(Level.FINEST, "processUpdate(): start for {0}, updating = {1}",
                new Object[] {info, updating});
        if (!updating) {
            return;
        }
        BaseCommand resCmd = null;
        final FirmwareCommand lastCmd = info.getLastCmd();
        LOG.log(Level.FINEST, "processUpdate(): for uuid = {0} last CMD: {1}",
                new Object[] {info.getUuid(), lastCmd});

        if (info.isTwinDevice() && info.isUpdateCompleted()) {
            processUpdateLower(desc, info);
            return;
        }

        switch (lastCmd) {
            case FIRMWARE_CMD_NONE:
            case FIRMWARE_CMD_BOOT_SER:
                resCmd = getUpdateBinCommand(info, desc, false);
                break;
            case FIRMWARE_CMD_CRC:
                resCmd = getUpdateBinCommand(info, desc, true);
                break;
            case FIRMWARE_CMD_WRITE:
                if (info.isTwinDevice()) {
                    info.setUpperUpdated(true);
                }
                if (!login) {
                    // Outside login, this step ends with the close. The next step then comes from
                    // onLogin when the device logs in again.
                    desc.getPeer().close();
                    return;
                }
                initProcessUpdate(desc, info);
                break;
        }
        if (resCmd != null) {
            desc.enqueueCommand(resCmd);
        }
    }

    /**
     * Runs after a write and a fresh login. It reloads if a newer firmware exists, then starts
     * lower-board probing, ends a single-board update, or starts another upper round from NONE if
     * the board is still not current.
     */
    private void initProcessUpdate(BinConnectionDescriptor desc, FirmwareInfo info) {
        final FirmwareObject fo = info.getFirmwareObject();
        firmwareLoaderBean.loadIfNewAvailable(info, true);
        if (fo.isFirmwareUpToDate()) {
            if (info.isTwinDevice()) {
                desc.enqueueCommand(getSetAddrRS485Command(info, desc, true));
            } else {
                setUpdating(fo.getImei(), false);
            }
        } else {
            info.setLastCmd(FirmwareCommand.FIRMWARE_CMD_NONE);
            processUpdateEx(desc, info, false);
        }
    }
    //------------------ Конец команд ----------------------------//

    @SuppressWarnings("empty-statement")
    private String findFirmware(long imei) {
        // Returns the raw, unnormalized firmware string of the live session. Returns null when
        // there is no connection, session or device.
        final BinConnectionDescriptor desc = findDescriptor(imei);
        if (desc != null) {
            final DeviceSession sess = desc.getSession();
            if (sess != null) {
                final RitmDevice rd = sess.getDevice();
                if (rd != null) {
                    return rd.getFirmware();
                };
            }
        }
        return null;
    }

    /**
     * Decides the status code and fills percent. As a side effect it creates the upper entry
     * through getFirmwareInfo. For example, a twin device whose upper update is complete and whose
     * lower board is loaded, started and at 40% returns 4 with percent 40.
     */
    private int getStatus(Long imei, final String firmware, AtomicInteger percent, Date deviceJsonTs) {
        LOG.log(Level.FINEST, "getStatus(): start for imei = {0}, firmware = {1}",
                new Object[] {String.valueOf(imei), firmware});
        if (null == firmware || firmware.length() < 9) {
            return FIRMWARE_UPLOAD_UNKNOWN; //Нет информации о крмплектации/прошивки ПУ
        }
        final String version = REVISIONS_MAP.computeIfAbsent(firmware, Utils::prepareRev);
        final FirmwareInfo info = getFirmwareInfo(imei, version);
        LOG.log(Level.FINEST, "getStatus(): found firmware info = {0}", info);
        final FirmwareObject fObj = info.getFirmwareObject();
        // Lower state is consulted only for twin devices; otherwise lowerInfo stays null.
        final FirmwareInfo lowerInfo = info.isTwinDevice() ? LOWER_FIRMWARE_MAP.get(imei) : null;

        if (fObj.isUpdating()) { // процесс прошивки еще идет
            if (info.isTwinDevice()) {
                if (info.isUpdateCompleted() && lowerInfo != null) {
                    //верхняя плата прошилась, а нижняя еще не начата или не завершена
                    LOG.log(Level.FINEST, "getStatus(): start inspect LOWER firmware info = {0}", lowerInfo);
                    firmwareLoaderBean.loadConditionally(lowerInfo, deviceJsonTs);
                    if (!lowerInfo.isFirmwareLoaded()) {
                        return FIRMWARE_UPLOAD_NONE;
                    }
                    percent.set(lowerInfo.getFirmwareObject().getUpgradePercent());
                    if (lowerInfo.getFirmwareObject().isUpdateStarted()) {
                        return FIRMWARE_UPLOAD_LOWER_PROCESS; //прошивка нижней платы
                    }
                    if (lowerInfo.getFirmwareObject().isUpgradable()) {
                        return FIRMWARE_UPLOAD_AVAILABLE; //нижняя плата готова к прошивке
                    }
                }
            }
            // Also reached for a twin device whose lower board is neither started nor upgradable,
            // which reports 3 with the upper progress.
            percent.set(fObj.getUpgradePercent());
            return FIRMWARE_UPLOAD_PROCESS; // прошивка в процессе
        }
        // When nothing is being flashed, both entries are reloaded if needed against the shared
        // timestamp. The timestamp is null when called through the public single-IMEI getStatus.
        firmwareLoaderBean.loadConditionally(info, deviceJsonTs);
        if (lowerInfo != null) {
            firmwareLoaderBean.loadConditionally(lowerInfo, deviceJsonTs);
        }
        if (fObj.isUpgradable()) {
            if (info.isFirmwareLoaded()) {
                return FIRMWARE_UPLOAD_AVAILABLE; // прошивка не производилось, но есть манифест
            }
            return FIRMWARE_UPLOAD_NONE; // прошивка не производилось, манифеста еще нет
        }
        // The upper board is current, so an upgradable lower board with loaded firmware can still
        // be offered.
        if (lowerInfo != null) {
            FirmwareObject lowerFObj = lowerInfo.getFirmwareObject();
            if (lowerFObj.isUpgradable() && lowerInfo.isFirmwareLoaded()) {
                return FIRMWARE_UPLOAD_AVAILABLE; // прошивка нижней платы еще не производилась, но манифест готов
            }
        }
        return FIRMWARE_UPLOAD_NONE; // прошивка последняя или аномальная
    }
}
