/*
 * Downloads firmware images by path, checks them against the digests on a FirmwareInfo, caches
 * them and serves their blocks. getAndSetFirmware checks the static cache first, then takes a
 * per-path lock, checks again and downloads through loadFirmware, storing the result in
 * FIRMWARE_MAP. getNextFirmwareBlock takes the same per-path lock, so reading blocks waits while
 * that path is being downloaded. Failures call resetUpdateState on the info instead of throwing,
 * and setApiUrlBase must be called first, as FirmwareLoaderBean.init does.
 */
package ru.melnonor.idp.firmware;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.server.Server;

@LocalBean
@Singleton(name = "FirmwareProcessorBean")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class FirmwareProcessorBean {

    private final static Logger LOG = Logger.getLogger(FirmwareProcessorBean.class.getName());

    /**
     * Locks are keyed by the firmware path relative to apiUrlBase, the same key used by the cache.
     */
    private final static Map<String, Lock> FIRMWARE_LOCK_MAP = new ConcurrentHashMap<>();
    /**
     * The cache is shared by every info with the same path; entries are added after a successful
     * download and removed when found stale.
     */
    private final static Map<String, Firmware> FIRMWARE_MAP = new ConcurrentHashMap<>();

    private final static long ACCESS_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    /**
     * Stays null until setApiUrlBase is called.
     */
    private String apiUrlBase;

    public void setApiUrlBase(String apiUrlBase) {
        this.apiUrlBase = apiUrlBase;
    }

    public void getAndSetFirmware(FirmwareInfo info) {
        if (info == null) {
            LOG.severe("FirmwareInfo is null");
            return;
        }
        String url = info.getRtmPath();
        final boolean twinDevice = info.isTwinDevice();
        // A blank path gives nothing to download.
        if (StringUtils.isBlank(url)) {
            LOG.severe("Invalid url for " + info);
            info.resetUpdateState();
            return;
        }

        // Fast path without locking, for an image already cached and matching.
        if (getAndSetCachedFirmware(info)) {
            return;
        }

        boolean locked = false;
        Lock lock = FIRMWARE_LOCK_MAP.computeIfAbsent(url, k -> new ReentrantLock());
        try {

            locked = lock.tryLock(ACCESS_TIMEOUT, TimeUnit.MILLISECONDS);

            if (locked) {

                // Checked again after locking: a thread that waited while another downloaded the
                // same path finds it cached and skips a second download.
                if (getAndSetCachedFirmware(info)) {
                    return;
                }

                if (apiUrlBase == null) {
                    LOG.severe("No base URL is specified");
                    info.resetUpdateState();
                    return;
                }

                // The full URL is the base plus the relative path, and digest checks happen inside
                // loadFirmware against the info's digests.
                ByteBuffer firmwareData = loadFirmware(twinDevice, apiUrlBase + url, info.getDigests());

                if (firmwareData != null) {
                    LOG.fine("Successfully load firmware for URL: " + url);
                    try {
                        // An IllegalArgumentException from the Firmware constructor is caught
                        // below and handled like a failed download.
                        Firmware newFirmware = new Firmware(url, firmwareData, info.getDigests());
                        FIRMWARE_MAP.put(url, newFirmware);
                        info.setFirmware(newFirmware);
                        // The result is ignored because a mismatch already resets the update state
                        // inside isDigestsMatches.
                        isDigestsMatches(info);
                    } catch (IllegalArgumentException e) {
                        LOG.severe("Error '" + e.getMessage() + "' at creating firmware for URL: " + url);
                        info.resetUpdateState();
                    }
                } else {
                    LOG.warning("Could not load firmware for URL: " + url);
                    info.resetUpdateState();
                }

            } else {
                LOG.severe(String.format("Cannot obtain lock after wait timeout (%d) ms for URL: %s",
                        ACCESS_TIMEOUT, url));
                info.resetUpdateState();
            }

        } catch (Exception e) {

            // tryLock is the source of InterruptedException; any other exception is logged with
            // its stack trace, and both reset the update state.
            if (e instanceof InterruptedException) {
                LOG.severe(String.format("Cannot obtain lock for URL: %s due to %s",
                        url, e.getMessage()));
            } else {
                LOG.log(Level.SEVERE, "Exception has occurs during processing firmware info: " +
                        info, e);
            }
            info.resetUpdateState();

        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    public ByteBuffer getNextFirmwareBlock(FirmwareInfo info) {
        // Returns null for a null or invalid info, a lock timeout or an interrupt, so callers must
        // handle null.
        if (info == null || !info.isValid()) {
            LOG.severe("Invalid firmware info: " + info);
            return null;
        }
        boolean locked = false;
        String url = info.getRtmPath();
        Lock lock = FIRMWARE_LOCK_MAP.computeIfAbsent(url, k -> new ReentrantLock());
        try {
            // This is the same per-path lock that downloads use, so a block read cannot overlap a
            // download of this path.
            locked = lock.tryLock(ACCESS_TIMEOUT, TimeUnit.MILLISECONDS);
            if (locked) {
                return info.getNextFirmwareBlock();
            } else {
                LOG.severe(String.format("Cannot obtain lock after wait timeout (%d) ms for URL: %s",
                        ACCESS_TIMEOUT, url));
                return null;
            }
        } catch (InterruptedException e) {
            LOG.severe(String.format("Cannot obtain lock for URL: %s due to %s",
                    url, e.getMessage()));
            return null;
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    private ByteBuffer loadFirmware(boolean twinDevice, String url, Firmware.Digests digests) {
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            // Every download request carries the shared device-server headers.
            Server.IDP_DEVICE_SERVER_HEADERS.entrySet()
                    .forEach(h -> connection.setRequestProperty(h.getKey(), h.getValue()));
            is = connection.getInputStream();
            byte[] byteChunk = new byte[4096];
            int n;
            // read returns -1 at end of stream and blocks for at least one byte otherwise, so the
            // loop ends only when the stream is exhausted.
            while ((n = is.read(byteChunk)) > 0) {
                baos.write(byteChunk, 0, n);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "WARNING: Error load rtm firmware file from url = {0}: {1}",
                    new Object[] {url, e.getMessage()});
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //NOP
                }
            }
        }
        byte[] rtm = baos.toByteArray();
        ByteBuffer res;
        // Twin devices are checked against the K16 digest and others against the plain provided
        // digest; a blank digest skips the check.
        if (twinDevice) {
            String providedK16 = digests.getProvidedK16();
            if (StringUtils.isNotBlank(providedK16)) {
                try {
                    // The digest covers all downloaded bytes, including the six trailing bytes
                    // that are dropped below.
                    String computedK16 = Utils.digest(rtm);
                    if (!providedK16.equals(computedK16)) {
                        LOG.log(Level.WARNING,
                                "WARNING: K-16 MD5 does not match for url = {0}; provided = {1}, computed = {2}",
                                new Object[] {url, providedK16, computedK16});
                        return null;
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "WARNING: Error compute K-16 MD5 for url = {0}", url);
                    return null;
                }
            }
            // The last six bytes are cut off, so a 1030-byte download gives a 1024-byte buffer.
            int size = rtm.length - 6;
            res = ByteBuffer.allocate(size);
            res.put(rtm, 0, size);
        } else {
            String provided = digests.getProvided();
            if (StringUtils.isNotBlank(provided)) {
                try {
                    String computed = Utils.digest(rtm);
                    if (!computed.equals(provided)) {
                        LOG.log(Level.WARNING,
                                "WARNING: MD5 does not match for url = {0}; provided = {1}, computed = {2}",
                                new Object[] {url, provided, computed});
                        return null;
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "WARNING: Error compute MD5 for url = {0}", url);
                    return null;
                }
            }
            res = ByteBuffer.allocate(rtm.length);
            res.put(rtm);
        }
        return res;
    }

    /**
     * Returns true only when the cached image is actual and the digests match; a stale entry is
     * evicted so the caller downloads anew.
     */
    private boolean getAndSetCachedFirmware(FirmwareInfo info) {
        String key = info.getRtmPath();
        Firmware firmware = FIRMWARE_MAP.get(key);
        if (firmware != null) {
            if (info.isActualFirmware(firmware)) {
                LOG.fine("Successfully found firmware in cache for URL: " + key);
                info.setFirmware(firmware);
                // On a mismatch isDigestsMatches has already reset the update state, and false
                // sends the caller on to download.
                if (isDigestsMatches(info)) {
                    return true;
                }
            } else {
                LOG.log(Level.WARNING, "WARNING: Cached firmware {0} out of the date for path = {1}; digests: {2}",
                        new Object[] {firmware, key, info.getDigests()});
                FIRMWARE_MAP.remove(key);
            }
        }
        return false;
    }

    private boolean isDigestsMatches(FirmwareInfo info) {
        if (info.isDigestsMatch()) {
            LOG.fine("For firmware info uuid = " + info.getUuid() + " digests match");
            return true;
        } else {
            LOG.warning("Digests mismatch for firmware info: " + info);
            info.resetUpdateState();
            return false;
        }
    }

}
