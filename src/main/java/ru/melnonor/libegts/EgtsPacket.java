package ru.melnonor.libegts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.glassfish.grizzly.Buffer;

/**
 * EGTS transport-layer packet, little-endian: PRV, SKID, flags, HL, HE, FDL (2), PID (2), PT, HCS
 * (CRC-8 of the header), then FDL bytes of frame data and SFRCS (CRC-16 of the frame data) when FDL > 0.
 */
public class EgtsPacket implements Serializable {

    public static final int PT_RESPONSE = 0;
    public static final int PT_APPDATA = 1;

    private static final int HEADER_LENGTH = 11;

    protected int protocolVersion = 1;
    protected int flags;
    protected int headerLength = HEADER_LENGTH;
    protected int headerCrc;
    protected int frameDataLength;
    protected int dataCrc;
    protected int packetType;
    protected int packetIdentifier;
    protected boolean packetReady;
    /** Frame data of a parsed packet. */
    protected byte[] frameData;
    protected final List<EgtsServiceRecord> records = new ArrayList<EgtsServiceRecord>();

    /**
     * Builds an APPDATA packet with one service record.
     */
    public EgtsPacket(int pid, EgtsServiceRecord record) {
        this(pid, PT_APPDATA, record == null ? null : Collections.singletonList(record), 0);
    }

    protected EgtsPacket(int pid, int packetType, List<EgtsServiceRecord> records, int prefixLength) {
        this.packetIdentifier = pid;
        this.packetType = packetType;
        if (records != null) {
            this.records.addAll(records);
        }
        frameDataLength = prefixLength;
        for (EgtsServiceRecord r : this.records) {
            frameDataLength += r.getLength();
        }
        packetReady = true;
    }

    /**
     * Parses a packet from the buffer's position. When the whole packet is there, isPacketReady()
     * is true and the position is left at the packet's end; otherwise the position is not moved.
     */
    public EgtsPacket(Buffer buffer) {
        int start = buffer.position();
        if (buffer.remaining() < HEADER_LENGTH) {
            return;
        }
        protocolVersion = buffer.get(start) & 0xFF;
        flags = buffer.get(start + 2) & 0xFF;
        headerLength = buffer.get(start + 3) & 0xFF;
        frameDataLength = buffer.getShort(start + 5) & 0xFFFF;
        packetIdentifier = buffer.getShort(start + 7) & 0xFFFF;
        packetType = buffer.get(start + 9) & 0xFF;
        if (headerLength < 1 || buffer.remaining() < getFullLength()) {
            return;
        }
        headerCrc = buffer.get(start + headerLength - 1) & 0xFF;
        frameData = new byte[frameDataLength];
        if (frameDataLength > 0) {
            buffer.position(start + headerLength);
            buffer.get(frameData);
            dataCrc = buffer.getShort(start + headerLength + frameDataLength) & 0xFFFF;
        }
        buffer.position(start + getFullLength());
        packetReady = true;
    }

    protected EgtsPacket(EgtsPacket packet) {
        protocolVersion = packet.protocolVersion;
        flags = packet.flags;
        headerLength = packet.headerLength;
        headerCrc = packet.headerCrc;
        frameDataLength = packet.frameDataLength;
        dataCrc = packet.dataCrc;
        packetType = packet.packetType;
        packetIdentifier = packet.packetIdentifier;
        packetReady = packet.packetReady;
        frameData = packet.frameData;
    }

    /**
     * Writes the packet at the buffer's position (the buffer must be little-endian) and leaves the
     * position at its end. Both checksums are computed here.
     */
    public void toBuffer(Buffer buffer) {
        int start = buffer.position();
        buffer.put((byte) protocolVersion);
        buffer.put((byte) 0); // SKID
        buffer.put((byte) flags);
        buffer.put((byte) headerLength);
        buffer.put((byte) 0); // HE
        buffer.putShort((short) frameDataLength);
        buffer.putShort((short) packetIdentifier);
        buffer.put((byte) packetType);
        headerCrc = EgtsUtils.crc8(buffer, start, headerLength - 1) & 0xFF;
        buffer.put((byte) headerCrc);
        if (frameDataLength > 0) {
            writeFrameData(buffer);
            dataCrc = EgtsUtils.crc16(buffer, start + headerLength, frameDataLength) & 0xFFFF;
            buffer.putShort((short) dataCrc);
        }
    }

    protected void writeFrameData(Buffer buffer) {
        for (EgtsServiceRecord r : records) {
            r.toBuffer(buffer);
        }
    }

    public boolean isPacketReady() {
        return packetReady;
    }

    /**
     * @return header, frame data and frame data checksum length
     */
    public int getFullLength() {
        return headerLength + frameDataLength + (frameDataLength > 0 ? 2 : 0);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getFlags() {
        return flags;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getHeaderCrc() {
        return headerCrc;
    }

    public int getFrameDataLength() {
        return frameDataLength;
    }

    public int getDataCrc() {
        return dataCrc;
    }

    public int getPacketType() {
        return packetType;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[PID=" + packetIdentifier + ", PT=" + packetType + ", FDL=" + frameDataLength + "]";
    }
}
