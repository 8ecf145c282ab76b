/*
 * Tracks one device's firmware update around a FirmwareObject: an upper or lower role, the last
 * command sent, the loaded Firmware image and a separate Digests of expected values. setFirmware
 * pushes the image's block count and digest into the object, and restarts or aborts progress when
 * the version or digest changed. getNextFirmwareBlock serves the image 128 bytes at a time from
 * the object's last block. The predicates combine path, digest and K-16 checks to gate loading,
 * writing, CRC and completion, and the reset methods return progress to block zero.
 */
package ru.melnonor.idp.firmware;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.idp.entities.FirmwareObject;

public class FirmwareInfo {

    /**
     * Window for isTimeoutExceeds, measured from updateLowerStart.
     */
    private final static long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Random per instance, so two infos for the same device still differ.
     */
    private final String uuid = UUID.randomUUID().toString();

    enum FirmwareInfoType {
        UPPER, LOWER
    }

    private final FirmwareInfoType type;
    private final FirmwareObject firmwareObject;
    private FirmwareCommand lastCmd;
    private Date deviceJsonTimeStamp;
    private String rtmPath;
    private String rtmVersion;
    private Firmware firmware;
    private final boolean twinDevice;
    private boolean upperUpdated;
    private byte deviceAddr;
    private Date updateLowerStart;
    /**
     * Expected digests for this device, kept apart from the image's own Digests.
     */
    private Firmware.Digests digests;

    public static FirmwareInfo buildUpperInfo(FirmwareObject firmwareObject) {
        return new FirmwareInfo(firmwareObject, FirmwareInfoType.UPPER);
    }

    public static FirmwareInfo buildLowerInfo(FirmwareObject firmwareObject) {
        return new FirmwareInfo(firmwareObject, FirmwareInfoType.LOWER);
    }

    private FirmwareInfo(FirmwareObject firmwareObject, FirmwareInfoType type) {
        if (firmwareObject == null) {
            throw new IllegalArgumentException("Firmware object can not be null!");
        }
        this.firmwareObject = firmwareObject;
        lastCmd = FirmwareCommand.FIRMWARE_CMD_NONE;
        deviceJsonTimeStamp = new Date();
        deviceAddr = -1;
        // Old firmware named with a K-16. or K-16-3G. prefix marks a twin device, which must also
        // pass the K-16 digest check.
        twinDevice = firmwareObject.getOldFirmware() != null
                && (firmwareObject.getOldFirmware().startsWith("K-16.")
                || firmwareObject.getOldFirmware().startsWith("K-16-3G."));
        updateLowerStart = new Date();
        digests = new Firmware.Digests();
        // Seeded from the object's stored digest until setFirmware replaces it.
        digests.setComputed(firmwareObject.getDigest());
        this.type = type;
    }

    public FirmwareObject getFirmwareObject() {
        return firmwareObject;
    }

    public FirmwareCommand getLastCmd() {
        return lastCmd;
    }

    public void setLastCmd(FirmwareCommand lastCmd) {
        this.lastCmd = lastCmd;
    }

    public Date getDeviceJsonTimeStamp() {
        return deviceJsonTimeStamp;
    }

    public void setDeviceJsonTimeStamp(Date deviceJsonTimeStamp) {
        this.deviceJsonTimeStamp = deviceJsonTimeStamp;
    }

    public String getRtmPath() {
        return rtmPath;
    }

    public void setRtmPath(String rtmPath) {
        this.rtmPath = rtmPath;
    }

    public void setRtmVersion(String rtmVersion) {
        this.rtmVersion = rtmVersion;
    }

    public int getFirmwareCrc() {
        return firmware != null ? firmware.crc : 0;
    }

    public int getCapacity() {
        return firmware != null ? firmware.capacity : 0;
    }

    public boolean isTwinDevice() {
        return twinDevice;
    }

    public boolean isUpperUpdated() {
        return upperUpdated;
    }

    public void setUpperUpdated(boolean upperUpdated) {
        this.upperUpdated = upperUpdated;
    }

    public byte getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(byte deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public Date getUpdateLowerStart() {
        return updateLowerStart;
    }

    public void setUpdateLowerStart(Date updateLowerStart) {
        this.updateLowerStart = updateLowerStart;
    }

    public Firmware.Digests getDigests() {
        return digests;
    }

    public void setDigests(Firmware.Digests digests) {
        this.digests = digests;
    }

    public boolean isFirmwareUpToDate() {
        return firmwareObject != null && firmwareObject.isFirmwareUpToDate();
    }

    public boolean isTimeoutExceeds() {
        // Milliseconds since updateLowerStart; e.g. 6000 exceeds the 5000 limit.
        long diffTime = new Date().getTime() - updateLowerStart.getTime();
        return diffTime > TIMEOUT_MILLIS;
    }

    public void shiftLastBlock(int bootSerBlockCount) {
        firmwareObject.shiftLastBlock(bootSerBlockCount);
    }

    public long getImei() {
        return firmwareObject != null ? firmwareObject.getImei() : 0;
    }

    public boolean isFirmwareLoaded() {
        // Loaded only when the image came from the current rtmPath and the computed digest agrees
        // across this info, the image and the object, so a stale image or a path change makes this
        // false.
        boolean loaded = firmware != null && firmware.path != null
                && firmware.path.equals(rtmPath)
                && digests.match()
                && digests.computed.equals(firmware.digests.computed)
                && digests.computed.equals(firmwareObject.getDigest());
        if (loaded && twinDevice) { // twin devices must also match the provided K-16 digest
            loaded = digests.matchK16(firmware.digests.providedK16);
        }
        return loaded;
    }

    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
        digests.computed = this.firmware.digests.computed;
        firmwareObject.setBlockCount(this.firmware.blockCount);
        // rtmVersion must be set before this call because it is dereferenced here; a new version
        // rewrites the object's target version and drops progress to block zero.
        if (!rtmVersion.equals(firmwareObject.getNewFirmware())) {
            firmwareObject.setNewFirmware(rtmVersion);
            abortUpdateState();
        }
        // After a digest change, an interrupted write restarts from block 0 but keeps updating,
        // while any other started update is aborted; with no stored digest nothing is reset.
        if (firmwareObject.getDigest() != null && !firmwareObject.getDigest().equals(this.firmware.digests.computed)) {
            if (firmwareObject.isUpdating() && lastCmd == FirmwareCommand.FIRMWARE_CMD_WRITE) {
                firmwareObject.setLastBlock(0);
                lastCmd = FirmwareCommand.FIRMWARE_CMD_NONE;
            } else if (firmwareObject.isUpdateStarted()) {
                abortUpdateState();
            }
        }
        firmwareObject.setDigest(this.firmware.digests.computed);
    }

    public String getUuid() {
        return uuid;
    }

    public ByteBuffer getNextFirmwareBlock() {
        // The block index times 128 gives the byte offset; e.g. with capacity 1024, last block 7
        // gives offset 896 and one block, while last block 8 leaves rest 0 and returns null.
        int offset = firmwareObject.getLastBlock() * 128;
        // The buffer position is left past the copied block; Firmware's own computations reset it
        // to zero.
        firmware.firmwareData.position(offset);
        int rest = (firmware.capacity - offset) / 128;
        if (rest < 1) {
            return null;
        }
        // At most one 128-byte block is returned per call, and a trailing partial block is never
        // served.
        if (rest > 1) {
            rest = 1;
        }
        byte[] data = new byte[rest * 128];
        firmware.firmwareData.get(data);
        return ByteBuffer.wrap(data);
    }

    /**
     * Drops the image and digest as well as block progress, so isValid and isFirmwareLoaded stay
     * false until setFirmware runs again.
     */
    public void resetUpdateState() {
        abortUpdateState();
        firmware = null;
        digests.setComputed(null);
        firmwareObject.setBlockCount(0);
        firmwareObject.setDigest(null);
    }

    public void syncFirmware() {
        firmwareObject.syncFirmware();
        resetUpdateState();
    }

    private void abortUpdateState() {
        firmwareObject.setLastBlock(0);
        firmwareObject.setUpdating(false);
        lastCmd = FirmwareCommand.FIRMWARE_CMD_NONE;
    }

    public boolean isValid() {
        return StringUtils.isNotBlank(rtmPath) && isValidFirmware();
    }

    private boolean isValidFirmware() {
        return firmware != null && firmware.isValid() && isDigestsMatch();
    }

    public boolean isCrcReady() {
        // Ready for the CRC step only after the object reports the write completed and the digests
        // still match.
        return isValidFirmware() && firmwareObject.isWriteCompleted() && isDigestsMatch();
    }

    public boolean isDigestsMatch() {
        boolean match = digests.match();
        if (match && twinDevice && firmware != null) { // twin devices must also match the provided K-16 digest
            match = digests.matchK16(firmware.digests.providedK16);
        }
        return match;
    }

    public boolean isDigestsK16Match(String md5K16) {
        return digests.matchK16(md5K16);
    }

    public boolean isUpdateReady() {
        return firmwareObject.isUpgradable() && isFirmwareLoaded();
    }

    /**
     * Complete once the upper part is updated and the object no longer reports an upgrade
     * available.
     */
    public boolean isUpdateCompleted() {
        return isUpperUpdated() && !firmwareObject.isUpgradable();
    }

    public void preventDoubleBootWrite() {
        // A pending write is restarted from block 0 instead of being resumed.
        if (lastCmd == FirmwareCommand.FIRMWARE_CMD_WRITE) {
            lastCmd = FirmwareCommand.FIRMWARE_CMD_NONE;
            firmwareObject.setLastBlock(0);
        }
    }

    public boolean isUpper() {
        return type == FirmwareInfoType.UPPER;
    }

    public boolean isLower() {
        return !isUpper();
    }

    public boolean isNewVersion(Map<String, String> newRtm) {
        String newVersion = newRtm.get("newVersion");
        // String.compareTo is lexicographic, e.g. "2.1" is newer than "2.0".
        if (newVersion.compareTo(firmwareObject.getNewFirmware()) > 0) {
            return true;
        } else if (isFirmwareLoaded()) {
            // With the same version loaded, a different rtm path or a changed expected digest
            // (K-16 for twin devices, md5 otherwise) also counts as new; a missing key counts as
            // new only if a digest was expected before.
            if (!rtmPath.equals(newRtm.get("rtm"))) {
                return true;
            }
            if (twinDevice) {
                String md5K16 = newRtm.get("md5K16");
                if (md5K16 == null) {
                    return digests.providedK16 != null;
                } else {
                    return !md5K16.equals(digests.providedK16);
                }
            } else {
                String md5 = newRtm.get("md5");
                if (md5 == null) {
                    return digests.provided != null;
                } else {
                    return !md5.equals(digests.provided);
                }
            }
        } else {
            // No image is loaded yet, so any offered version is taken as new.
            return true;
        }
    }

    public boolean isActualFirmware(Firmware firmware) {
        // Compares expected digests, not computed ones; two nulls count as equal.
        if (twinDevice) {
            if (digests.providedK16 == null) {
                return firmware.digests.providedK16 == null;
            } else {
                return digests.providedK16.equals(firmware.digests.providedK16);
            }
        } else {
            if (digests.provided == null) {
                return firmware.digests.provided == null;
            } else {
                return digests.provided.equals(firmware.digests.provided);
            }
        }
    }

    @Override
    public String toString() {
        return "FirmwareInfo{"
                + "uuid=" + uuid
                + ", type=" + type
                + ", firmwareLoaded=" + isFirmwareLoaded()
                + ", firmwareObject=" + firmwareObject
                + ", lastCmd=" + lastCmd
                + ", deviceJsonTimeStamp=" + deviceJsonTimeStamp
                + ", rtmPath=" + rtmPath
                + ", rtmVersion=" + rtmVersion
                + ", firmwareData=" + firmware
                + ", twinDevice=" + twinDevice
                + ", upperUpdated=" + upperUpdated
                + ", deviceAddr=" + deviceAddr
                + ", updateLowerStart=" + updateLowerStart
                + ", digests=" + digests
                + '}';
    }
}
