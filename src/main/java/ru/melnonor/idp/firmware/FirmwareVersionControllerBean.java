/*
 * Lists the firmware updates available for a device identified by imei. It checks the device
 * record and the update status, then fetches main-board update strings from the device server by
 * the old firmware version. For a twin device it adds lower-board updates, whose version comes
 * from a cache or is read live over the device connection. The live read is asynchronous:
 * getLowerVersion enqueues an address command whose callback enqueues a version command, and both
 * callbacks report through a shared two-count latch and version reference that getFirmwareUpdates
 * waits on.
 */
package ru.melnonor.idp.firmware;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.CommandCallback;
import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.devinfo.DeviceServerClientBeanRemote;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;

/**
 * READ locking lets the container run calls concurrently; each call builds its own latch and
 * version reference, so concurrent requests share no wait state.
 */
@Singleton(name = "FirmwareVersionControllerBean")
@Lock(LockType.READ)
@LocalBean
public class FirmwareVersionControllerBean {
    private static final Logger LOG = Logger.getLogger(FirmwareVersionControllerBean.class.getName());
    
    /**
     * Upper bound for the whole device exchange, both commands together, since a single await
     * covers the two latch counts.
     */
    private static final long AWAIT_TIMEOUT_SECONDS = 10L;
    
    @EJB
    private ObjFacade objFacade;
    
    @EJB
    private FirmwareLoaderBean firmwareLoaderBean;

    /**
     * Supplies the update status, the firmware info and the connection descriptor for an imei.
     */
    @EJB
    private FirmwareControllerBean firmwareControllerBean;
    
    /**
     * Turns a firmware version and locale into a list of update strings; it is called once per
     * board.
     */
    @EJB
    private DeviceServerClientBeanRemote deviceServerClientBean;
    
    /**
     * Запрос обновлений ПО для устройства; включая нижний коннекторный модуль, если это двухблочное устройство
     */
    public List<String> getFirmwareUpdates(long imei, Locale locale) {
        // Main-board updates go in first and lower-board updates are appended after them, so
        // callers see that order.
        List<String> updates = new ArrayList<>();
        
        Obj o = objFacade.find(imei);
        if(null == o){
            String err = "No object with imei = " + imei + " exits in DB";
            LOG.severe(err);
            throw new IllegalArgumentException(err);
        }

        // Only status 1 proceeds; the fresh AtomicInteger passed here is never read afterwards.
        int status = firmwareControllerBean.getStatus(imei, new AtomicInteger(0));
        if( status != 1 ) {
            String err = String.format("For imei = %s current update status is: %d; required status 1 (update available)", String.valueOf(imei), status);
            LOG.severe(err);
            throw new IllegalStateException(err);
        }
        
        String version = Utils.prepareRev(o.getFirmware());
        // The DB firmware string, after prepareRev, selects the info, but the main-board query
        // below uses the info's old firmware value instead.
        FirmwareInfo info = firmwareControllerBean.getFirmwareInfo(imei, version);

        // обновления основной (верхней) платы:
        updates.addAll(deviceServerClientBean.getFirmwareUpdates(info.getFirmwareObject().getOldFirmware(), locale));
        LOG.log(Level.FINEST, "getFirmwareUpdates(): for imei = {0}, upper mounting board updates: {1}", new Object[]{String.valueOf(imei), updates});

        if(info.isTwinDevice()) {
            LOG.log(Level.FINEST, "getFirmwareUpdates(): start discover updates of lower mounting board for imei = {0}", String.valueOf(imei));
            // версию нижней платы берём из кэша, либо запрашиваем у устройства
            FirmwareInfo lowerInfo = FirmwareControllerBean.LOWER_FIRMWARE_MAP.get(imei);
            String lowerVersion;
            if( lowerInfo == null ) {
                // начинаем работу с устройством:
                BinConnectionDescriptor desc = firmwareControllerBean.findDescriptor(imei);
                if(null == desc) {
                    LOG.warning("No connector was found for imei = " + imei);
                    throw new IllegalStateException("Could not find connector descriptor for device");
                }
                // Two counts, one per step: the address callback releases one and the version
                // callback the other. Every path that never reaches the version step releases both
                // itself, so await does not sit out the full timeout.
                CountDownLatch latch = new CountDownLatch(2);
                AtomicReference<String> versionRef = new AtomicReference<>();
                boolean waited;
                
                try {
                    getLowerVersion(imei, desc, latch, versionRef);
                    // Returns true only when both counts are released; any exception here,
                    // including interruption of the wait, is logged and replaced with a
                    // RuntimeException.
                    waited = latch.await(AWAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                }catch(Throwable t) {
                    LOG.log(Level.SEVERE, "getFirmwareUpdates", t);
                    throw new RuntimeException("Could not obtain lower mounting board version from device");
                }
                if(!waited) {
                    throw new RuntimeException("Could not obtain lower mounting board version from device in " + AWAIT_TIMEOUT_SECONDS + " seconds");
                }
                // Null here means the exchange ended without a version, for example an address of
                // -1 or a failed or empty version reply.
                lowerVersion = versionRef.get();
                if(null == lowerVersion) {
                    throw new RuntimeException("Could not obtain lower mounting board version from device");
                }
            }else {
                lowerVersion = lowerInfo.getFirmwareObject().getOldFirmware();
            }
            LOG.log(Level.FINEST, "getFirmwareUpdates(): defined version {0} of lower mounting board for imei = {1}", new Object[] {lowerVersion, String.valueOf(imei)});

            
            List<String> lowerUpdates = deviceServerClientBean.getFirmwareUpdates(lowerVersion, locale);
            LOG.log(Level.FINEST, "getFirmwareUpdates(): for imei = {0}, lower updates: {1}", new Object[]{String.valueOf(imei), lowerUpdates});
            updates.addAll(lowerUpdates);
        }
        
        return updates;
    }

    
    /**
     * Enqueues the address request on the device connection; the reply's callback either chains
     * the version request or releases the latch. Enqueue failures are swallowed and turned into a
     * double countdown, so the caller's await ends promptly with a null version.
     */
    private void getLowerVersion(final long imei, final BinConnectionDescriptor desc, final CountDownLatch latch, final AtomicReference<String> versionRef) {
        final BaseCommand res = desc.getCommandFactory().setAddrRS485();
        res.setCallback(new CommandCallback() {
            @Override
            public void onCompleted(BaseCommand command, Object data) {
                LOG.finest("SET_ADDR_RS485 onCompleted(): start");
                try {
                    byte addr = FirmwareCmdHelper.getRS485addressFromResponse(data);
                    LOG.log(Level.FINEST, "SET_ADDR_RS485 onCompleted(): for imei = {0}, addr = {1}", new Object[] {String.valueOf(imei), addr});
                    // A byte of -1 means no usable address, so no version request is sent.
                    if(-1 != addr) {
                        desc.enqueueCommand(getVerInfoCommand(imei, desc, addr, latch, versionRef));
                    }else {
                        LOG.log(Level.WARNING, "Error read address of lower mounting board for imei = {0}: obtained incompatible address: {1}", new Object[] {String.valueOf(imei), addr});
                        // This countdown plus the one in finally empties the latch, since no
                        // version step follows.
                        latch.countDown();
                    }
                }catch (Throwable t) {
                    LOG.log(Level.SEVERE, "Error processing SET_ADDR_RS485 command", t);
                    // Together with finally this also releases both counts.
                    latch.countDown();
                }finally {
                    LOG.fine("SET_ADDR_RS485 onCompleted(): finish");
                    // On the success path this releases only the first count; the second waits for
                    // the version callback.
                    latch.countDown();
                }
            }
            
            @Override
            public void onError(BaseCommand command) {
                // ошибку проглатываем
                LOG.log(Level.WARNING, "Error processing address of lower mounting board for imei = {0}, command {1}", new Object[] {String.valueOf(imei), command});
                // Both counts at once, because the version step will never run.
                latch.countDown();
                latch.countDown();
            }
        });

        try {
            desc.enqueueCommand(res);
        }catch(Throwable t) {
            // проглотим ошибку
            LOG.log(Level.SEVERE, "Error enqueue cmd", t);
            // Same double release as onError, because this path enqueues nothing further.
            latch.countDown();
            latch.countDown();
        }
        
    }
    
    /**
     * Builds, without sending, the version request for the board at addr; its callback stores the
     * parsed version and releases the second latch count.
     */
    private BaseCommand getVerInfoCommand(final long imei, final BinConnectionDescriptor desc, final byte addr, final CountDownLatch latch, final AtomicReference<String> versionRef) {
        LOG.log(Level.FINEST, "getVerInfoCommand(): start for {0}, addr = {1}", new Object[] {String.valueOf(imei), addr});
        BaseCommand res = desc.getCommandFactory().deviceInfoRequest(addr);
        res.setCallback(new CommandCallback() {

            @Override
            public void onCompleted(BaseCommand command, Object data) {
                LOG.fine("VER_INFO onCompleted(): start");
                try {
                    // Exceptions from parsing are not caught here, but finally still counts down,
                    // leaving versionRef null.
                    String version = FirmwareCmdHelper.getVersionFromVerInfoResponse(data);
                    if(null != version) {
                        LOG.log(Level.FINEST, "VER_INFO onCompleted(): for imei = {0} version is: {1}", new Object[] {String.valueOf(imei), version});
                        // Set before the countdown, so the latch makes the value visible to the
                        // waiting thread once await returns.
                        versionRef.set(version);
                    }else {
                        LOG.log(Level.WARNING, "Error read firmware version of lower mounting board, imei = {0}; addr: {1}", new Object[] {String.valueOf(imei), addr});
                    }
                }finally {
                    LOG.fine("VER_INFO onCompleted() finish");
                    latch.countDown();
                }
            }

            @Override
            public void onError(BaseCommand command) {
                // ошибку проглатываем
                LOG.log(Level.WARNING, "Error processing firmware version for imei = {0}, command {1}", new Object[] {String.valueOf(imei), command});
                // versionRef stays null, so the caller throws after await.
                latch.countDown();
            }
        });

        LOG.log(Level.FINEST, "getVerInfoCommand(): finish for imei = {0}: {1}", new Object[] {String.valueOf(imei), res});

        return res;
    }
    
}
