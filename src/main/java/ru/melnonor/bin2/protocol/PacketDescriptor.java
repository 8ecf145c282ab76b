/*
 * Holds one packet while it is received: header fields, a little-endian body buffer sized to the
 * packet length, the CRC read from the packet and the CRC worked out locally. The valid flag and
 * both CRC values start at defaults and are only changed by setters called from outside.
 * guessPacketNumber peeks at the first 16-bit field after the header without moving the buffer on
 * for later readers.
 */
package ru.melnonor.bin2.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketDescriptor {
    private int version = 0;
    private int length = 0;
    private ByteBuffer buffer = null;
    private int crc = 0;
    private boolean valid = false;
    /**
     * Stays -1 until setCalculatedCrc is called, so toString prints "ffffffff" for a packet whose
     * CRC was never computed.
     */
    private int calculatedCrc = -1;
    private byte srcAddress = 0;
    private byte dstAddress = 0;
    private int readCounter = 0;

    public PacketDescriptor(int version, int length, byte srcAddress, byte dstAddress) {
        this.version = version;
        this.length = length;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        // A negative length makes allocate throw IllegalArgumentException. Little-endian order
        // means bytes 0x34 0x12 are read as 0x1234.
        this.buffer = ByteBuffer.allocate(length);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte getSrcAddress() {
        return srcAddress;
    }

    public byte getDstAddress() {
        return dstAddress;
    }

    public int getVersion() {
        return version;
    }

    public int getLength() {
        return length;
    }

    /**
     * Gives the length minus the fixed header length. It goes negative if the length given was
     * shorter than the header.
     */
    public int getRemainingLength() {
        return length - Protocol.PACKET_HEADER_LEN;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getCrc() {
        return crc;
    }


    public void setCrc(int crc) {
        this.crc = crc;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Moves to the header length, reads a little-endian short, then rewinds, so the position
     * always ends at 0 whatever it was before. The buffer needs at least header length + 2 bytes,
     * or ByteBuffer throws.
     */
    public short guessPacketNumber() {
        if (null == buffer)
            return 0;

        short num = 0;
        buffer.position(Protocol.PACKET_HEADER_LEN);
        num = buffer.getShort();
        buffer.rewind();

        return num;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ver: ")
                .append(version)
                .append(", len: ")
                .append(length)
                .append(", src: ")
                .append(srcAddress)
                .append(", dst: ")
                .append(dstAddress)
                .append(", crc: ")
                .append(Integer.toHexString(crc))
                .append(" (calced: ")
                .append(Integer.toHexString(calculatedCrc))
                .append("), data: ")
                .append(null == buffer ? "null" : Utils.bytesToHex(buffer.array()))
                .append("] ");
        return sb.toString();
    }

    public void setCalculatedCrc(int crc) {
        this.calculatedCrc = crc;
    }

    public int getCalculatedCrc() {
        return calculatedCrc;
    }

    public void incReadCounter() {
        this.readCounter++;
    }

    public int getReadCounter() {
        return this.readCounter;
    }
}
