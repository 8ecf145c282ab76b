/*
 * Decides whether a device's firmware must be fetched again and, if so, hands the work to
 * FirmwareProcessorBean. Each public load method gets the device-server load timestamp first.
 * findNewFirmware then asks the server for the newest firmware matching the device's old firmware.
 * loadNewFirmware records version and digests on the FirmwareInfo before the processor downloads
 * or reuses the image. The three load methods run through LockingInterceptor, so calls for one
 * FirmwareInfo uuid run one at a time, and init must run first because it sets the base URL here
 * and in the processor.
 */
package ru.melnonor.idp.firmware;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.interceptor.InvocationContext;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.devinfo.DeviceServerClientBeanRemote;
import ru.melnonor.idp.IDPConfigRemote;
import ru.melnonor.idp.server.Server;

@LocalBean
@Singleton(name = "FirmwareLoaderBean")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class FirmwareLoaderBean {

    private final static Logger LOG = Logger.getLogger(FirmwareLoaderBean.class.getName());

    /**
     * One lock per FirmwareInfo uuid, shared by every interceptor invocation; entries are added on
     * first use and are not removed here. It is package-visible and static so the nested
     * interceptor can reach it.
     */
    static final Map<String, Lock> FIRMWARE_LOCK_MAP = new ConcurrentHashMap<>();

    /**
     * Five minutes, i.e. 300000 ms, is the longest a call waits for its uuid lock.
     */
    private final static long ACCESS_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    @EJB
    private IDPConfigRemote config;

    @EJB
    private FirmwareProcessorBean firmwareProcessorBean;

    @EJB
    private DeviceServerClientBeanRemote deviceServerClientBean;

    private String apiUrlBase;

    /**
     * Wraps each annotated load method; the method's first argument must be a FirmwareInfo, or the
     * cast below throws ClassCastException.
     */
    public static class LockingInterceptor {

        @AroundInvoke
        public Object invoke(InvocationContext invocationContext) throws Exception {
            FirmwareInfo info = (FirmwareInfo) invocationContext.getParameters()[0];
            boolean locked = false;
            // computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent callers with the
            // same uuid receive the same lock instance.
            Lock lock = FIRMWARE_LOCK_MAP.computeIfAbsent(info.getUuid(), k -> new ReentrantLock());
            try {
                locked = lock.tryLock(ACCESS_TIMEOUT, TimeUnit.MILLISECONDS);
                // On timeout the load method is not run at all and only the log shows it; the
                // caller gets no exception.
                if (locked) invocationContext.proceed();
                else LOG.severe(String.format("Cannot obtain lock after wait timeout (%d) ms for info uuid = %s",
                        ACCESS_TIMEOUT, info.getUuid()));
            } catch (InterruptedException e) {
                LOG.severe(String.format("Cannot obtain lock for firmware info uuid = %s due to %s", info.getUuid(),
                        e.getMessage()));
            } finally {
                // Unlock only if tryLock succeeded, because unlocking a ReentrantLock not held by
                // this thread throws IllegalMonitorStateException.
                if (locked) lock.unlock();
            }
            // The intercepted methods are void, so null is returned whether or not the call
            // proceeded.
            return null;
        }
    }

    @PostConstruct
    public void init() {
        // Uses the built-in default URL when the config has no value for the key.
        this.apiUrlBase = Optional.ofNullable(config.getString("ru.melnonor.devinfo.server.url")).orElse("http://device-server.example");
        // The processor has no URL of its own; without this call its download step stops with "No
        // base URL is specified".
        firmwareProcessorBean.setApiUrlBase(apiUrlBase);
    }

    /**
     * Загружает последнюю редакцию прошивки для устройств указанной конфигурации.
     *
     * @param info FirmwareInfo объект, описывающий текущую прошивку устройства
     */
    @Interceptors(LockingInterceptor.class)
    public void loadUnconditionally(FirmwareInfo info) {
        LOG.log(Level.FINEST, "loadUnconditionally(): start for {0}", info);

        // The server timestamp is always fetched, and unlike the other two load methods there is
        // no early exit when nothing changed.
        Date newDeviceJsonTs = deviceServerClientBean.getLoadTimeStamp(apiUrlBase,
                Server.IDP_DEVICE_SERVER_HEADERS);

        Map<String, String> newRtm = findNewFirmware(info, newDeviceJsonTs);
        String newVersion = newRtm.get("newVersion");
        // An empty map from findNewFirmware yields null here, meaning there is no usable version
        // to load.
        if (newVersion == null) {
            return;
        }

        // newFirmware only decides whether the block counter is reset; loadNewFirmware still runs
        // and may refetch on a digest mismatch.
        boolean newFirmware = info.isNewVersion(newRtm);
        if (newFirmware) {
            LOG.log(Level.FINEST, "loadUnconditionally(): new firmware available for {0}", info);
        }

        loadNewFirmware(info, newVersion, newRtm, newFirmware);
    }

    /**
     * Загружает новую прошивку, если она доступна либо если указан параметр force
     *
     * @param info          FirmwareInfo объект, описывающий текущую прошивку устройства
     * @param forceReload   флаг принудительной перезагрузки, даже если нет новой версии
     */
    @Interceptors(LockingInterceptor.class)
    public void loadIfNewAvailable(FirmwareInfo info, boolean forceReload) {
        LOG.log(Level.FINEST, "loadIfNewAvailable(): start for {0}, forceReload = {1}",
                new Object[] {info, forceReload});

        Date newDeviceJsonTs = deviceServerClientBean.getLoadTimeStamp(apiUrlBase,
                Server.IDP_DEVICE_SERVER_HEADERS);

        // Skip when the server timestamp equals the one stored on the info and firmware is already
        // loaded, unless the caller forces; the server must return a non-null Date for equals to
        // be called.
        if (newDeviceJsonTs.equals(info.getDeviceJsonTimeStamp()) && info.isFirmwareLoaded() && !forceReload) {
            LOG.log(Level.FINEST, "loadIfNewAvailable(): exit #1; uuid = " + info.getUuid());
            return;
        }

        Map<String, String> newRtm = findNewFirmware(info, newDeviceJsonTs);
        String newVersion = newRtm.get("newVersion");
        if (newVersion == null) {
            return;
        }

        boolean newFirmware = info.isNewVersion(newRtm);
        if (newFirmware) {
            LOG.log(Level.FINEST, "loadIfNewAvailable(): new firmware available for {0}", info);
        }

        // Forcing is dropped when the info reports its firmware up to date: forceReload=true with
        // isFirmwareUpToDate()=true becomes false, so only a new version or a digest mismatch
        // resets the transfer.
        forceReload = forceReload && !info.isFirmwareUpToDate();

        loadNewFirmware(info, newVersion, newRtm, newFirmware || forceReload);
    }

    /**
     * Загружает новую прошивку, если она доступна
     *
     * @param info  FirmwareInfo объект, описывающий текущую прошивку устройства
     * @param deviceJsonTs  timestamp
     */
    @Interceptors(LockingInterceptor.class)
    public void loadConditionally(FirmwareInfo info, Date deviceJsonTs) {
        LOG.log(Level.FINEST, "loadConditionally(): start for {0}, deviceJsonTs: {1}",
                new Object[] {info, deviceJsonTs});

        // A caller-supplied timestamp saves one server round trip; null falls back to asking the
        // server.
        Date newDeviceJsonTs = Optional.ofNullable(deviceJsonTs).orElseGet(() -> deviceServerClientBean
                .getLoadTimeStamp(apiUrlBase, Server.IDP_DEVICE_SERVER_HEADERS));

        if (newDeviceJsonTs.equals(info.getDeviceJsonTimeStamp()) && info.isFirmwareLoaded()) {
            LOG.log(Level.FINEST, "loadConditionally(): exit #1; uuid = " + info.getUuid());
            return;
        }

        Map<String, String> newRtm = findNewFirmware(info, newDeviceJsonTs);
        String newVersion = newRtm.get("newVersion");
        if (newVersion == null) {
            return;
        }

        boolean newFirmware = info.isNewVersion(newRtm);
        if (newFirmware) {
            LOG.log(Level.FINEST, "loadConditionally(): new firmware available for {0}", info);
        }

        loadNewFirmware(info, newVersion, newRtm, newFirmware);
    }

    private Map<String, String> findNewFirmware(FirmwareInfo info, Date newDeviceJsonTs) {
        // The timestamp is stored before the lookup, so even after an empty result a later call
        // with the same timestamp can take the early exit.
        info.setDeviceJsonTimeStamp(newDeviceJsonTs);

        Map<String, String> newRtm = deviceServerClientBean.deviceNewFirmware(apiUrlBase,
                info.getFirmwareObject().getOldFirmware(), Server.IDP_DEVICE_SERVER_HEADERS);

        // Both rejection paths call syncFirmware and return an empty map, which callers read as
        // "no new version".
        if (newRtm.isEmpty()) {
            info.syncFirmware();
            LOG.log(Level.FINEST, "findNewFirmware(): exit #1; uuid = " + info.getUuid());
            return Collections.emptyMap();
        }

        String newVersion = newRtm.get("newVersion");
        // Versions shorter than 9 characters are rejected, so an 8-character value ends the load
        // here.
        if (newVersion == null || newVersion.length() < 9) {
            info.syncFirmware();
            LOG.log(Level.FINEST, "findNewFirmware(): exit #2; uuid = " + info.getUuid());
            return Collections.emptyMap();
        }

        // Syncs when the info has no new firmware recorded yet, but still returns the server
        // result.
        if (info.getFirmwareObject().getNewFirmware() == null) {
            info.syncFirmware();
        }

        return newRtm;
    }

    private void loadNewFirmware(FirmwareInfo info, String newVersion, Map<String, String> newRtm, boolean newFirmware) {
        info.setRtmPath(newRtm.get("rtm"));
        String md5 = newRtm.get("md5");
        String md5K16 = newRtm.get("md5K16");
        LOG.log(Level.FINE, "loadNewFirmware(): MD5 = \"{0}\"; MD5 K16 = \"{1}\" for firmware info: {2}",
                new Object[] {md5, md5K16, info.getUuid()});

        // A blank md5 is stored as null before the match check below.
        info.getDigests().setProvided(StringUtils.isNotBlank(md5) ? md5 : null);
        // Twin devices are checked against the K16 digest from the server, other devices through
        // the info's own digest comparison.
        boolean digestMatch = info.isTwinDevice() ? info.isDigestsK16Match(md5K16) : info.isDigestsMatch();

        // A new version or a digest mismatch restarts the transfer from block 0 and records the
        // version as the new firmware.
        if (newFirmware || !digestMatch) {
            info.getFirmwareObject().setLastBlock(0);
            info.getFirmwareObject().setNewFirmware(newVersion);
        }

        // Firmware that is already loaded with matching digests needs no fetch.
        if (info.isFirmwareLoaded() && digestMatch) {
            LOG.log(Level.FINEST, "loadNewFirmware(): finish due to actual version of firmware "
                    + "already loaded for {0}", info);
            return;
        }

        info.setRtmVersion(newVersion);
        // Here md5 is stored as received; the processor verifies only non-blank digests, so a
        // blank value means the download is not checked.
        info.getDigests().setProvided(md5);
        info.getDigests().setProvidedK16(md5K16);

        // Downloads the image or takes it from the cache under a per-path lock; a failure resets
        // the info's update state instead of throwing.
        firmwareProcessorBean.getAndSetFirmware(info);

        LOG.log(Level.FINEST, "loadNewFirmware(): finish for {0}", info);
    }

    /**
     * Asks the server on every call; the value is not cached.
     */
    public Date getDeviceJsonTs() {
        return deviceServerClientBean.getLoadTimeStamp(apiUrlBase, Server.IDP_DEVICE_SERVER_HEADERS);
    }

}
