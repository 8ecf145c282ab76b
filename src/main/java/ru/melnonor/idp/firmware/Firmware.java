/*
 * Wraps a firmware image buffer and computes two values at construction: a CRC-32 over its whole
 * 128-byte blocks, and a digest via Utils.digest over all bytes. The image is rejected when a
 * supplied expected digest differs from the computed one. The nested Digests holds the computed
 * value beside the provided and K-16 expected values, and FirmwareInfo reads these package-private
 * fields to decide whether a loaded image is current. Both computations move the shared buffer
 * position and set it back to zero afterwards.
 */
package ru.melnonor.idp.firmware;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.protocol.Utils;

public class Firmware {

    final String path;
    final ByteBuffer firmwareData;
    final int crc;
    final int capacity;
    final int blockCount;
    final Digests digests;

    public Firmware(String path, ByteBuffer firmwareData, Digests digests) {
        this.path = path;
        this.firmwareData = firmwareData;
        this.capacity = firmwareData.capacity();
        // Only whole 128-byte blocks count; e.g. a capacity of 1000 gives 7 blocks, and the last
        // 104 bytes fall outside the count.
        this.blockCount = capacity / 128;
        this.crc = calcFirmwareCrc();
        // A fresh Digests is built instead of keeping the argument, copying only the expected
        // values so that computed is taken from these bytes.
        this.digests = new Digests();
        this.digests.provided = digests.getProvided();
        this.digests.providedK16 = digests.getProvidedK16();
        this.digests.computed = digest();
        // With no provided digest any image is accepted; otherwise a mismatch aborts construction.
        if (this.digests.provided != null && !this.digests.match()) {
            throw new IllegalArgumentException("Calculated digest (\"" + this.digests.computed
                    + "\") doesn't math provided digest (\"" + this.digests.provided + "\")");
        }
    }

    private int calcFirmwareCrc() {
        byte[] pdata = new byte[128];
        // CRC-32 in the common reflected form: start at all ones, feed each byte, invert at the
        // end.
        int crc = 0xFFFFFFFF;
        int bCount = this.capacity / 128;
        this.firmwareData.position(0);
        for (int i = 0; i < bCount; i++) {
            this.firmwareData.get(pdata);
            for (int j = 0; j < 128; j++) {
                crc = updateCRC32(crc, pdata[j]);
            }
        }
        this.firmwareData.position(0);
        return ~crc;
    }

    private int updateCRC32(int crc32, byte data) {
        // Because & binds tighter than ^, the byte is masked to 0..255 before mixing, so a
        // negative byte does not spread sign bits into the high bits.
        int crc = crc32 ^ ((int) data) & 0xFF;
        for (int i = 0; i < 8; i++) {
            if (1 == (crc & 1)) {
                crc >>>= 1;
                crc ^= 0xEDB88320;
            } else {
                crc >>>= 1;
            }
        }
        return (int) crc;
    }

    public boolean isValid() {
        // A blockCount above zero means the image holds at least 128 bytes.
        return firmwareData != null && blockCount > 0 && capacity > 0;
    }

    private String digest() {
        try {
            firmwareData.position(0);
            byte[] firmware = new byte[capacity];
            firmwareData.get(firmware);
            return Utils.digest(firmware);
        } finally {
            firmwareData.position(0);
        }
    }

    @Override
    public String toString() {
        return "Firmware{" + "firmwareData=" + firmwareData + ", crc=" + crc
                + ", path='" + path + '\'' + ", digest='" + digests + '}';
    }

    static class Digests {

        String computed;
        String provided;
        String providedK16;

        public String getProvided() {
            return provided;
        }

        public void setProvided(String provided) {
            this.provided = provided;
        }

        public String getComputed() {
            return computed;
        }

        public void setComputed(String computed) {
            this.computed = computed;
        }

        public void setProvidedK16(String providedK16) {
            this.providedK16 = providedK16;
        }

        public String getProvidedK16() {
            return providedK16;
        }

        public boolean match() {
            return provided == null || provided.equals(computed);
        }

        public boolean matchK16(String md5K16) {
            return providedK16 == null ? md5K16 == null : providedK16.equals(md5K16);
        }

        @Override
        public String toString() {
            return "Digests{" + "computed='" + computed + '\''
                    + ", provided='" + provided + '\'' + ", providedK16='" + providedK16 + '\'' + '}';
        }
    }
}
