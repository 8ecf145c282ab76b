/*
 * Holds the header shared by every packet object: descriptor, packet number and function are fixed
 * at construction, while source and destination addresses start at zero and are set later.
 * toString prints them all, then appends whatever a subclass returns from customToString.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class BaseResponse {

    private PacketDescriptor descriptor = null;
    private short packetNumber = 0;
    private byte function = 0;
    protected byte srcAddress = 0;
    protected byte dstAddress = 0;

    public BaseResponse(PacketDescriptor descriptor, short packetNumber, byte function) {
        this.descriptor = descriptor;
        this.packetNumber = packetNumber;
        this.function = function;
    }

    public PacketDescriptor getDescriptor() {
        return descriptor;
    }

    public short getPacketNumber() {
        return packetNumber;
    }

    public byte getFunction() {
        return function;
    }

    public byte getSrcAddress() {
        return srcAddress;
    }

    public void setSrcAddrsss(byte srcAddress) {
        this.srcAddress = srcAddress;
    }

    public byte getDstAddress() {
        return dstAddress;
    }

    public void setDstAddress(byte dstAddress) {
        this.dstAddress = dstAddress;
    }

    /**
     * Hook for subclasses; the empty default adds nothing to toString.
     */
    protected String customToString() {
        return "";
    }

    @Override
    public String toString() {
        // Bytes and the short are masked so they print unsigned, e.g. a function of -1 prints as
        // 255 and a packet number of -1 as 65535; a null descriptor prints as version 0.
        return "[" + this.getClass().getName() + "@" + this.hashCode() + ": v:" + ((null == descriptor) ? 0 : descriptor.getVersion()) + ", f: " + (getFunction() & 0xFF) + ", src:" + (getSrcAddress() & 0xFF)
                + ", dst:" + (getDstAddress() & 0xFF) + ", pn:" + (getPacketNumber() & 0xFFFF) + customToString() + "]";
    }
}
