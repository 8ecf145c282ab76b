/*
 * Builds and reads EGTS response packets, whose frame data starts with the answered packet
 * identifier and a result code, followed by any service records. The building constructor passes a
 * 3-byte prefix so that the frame length counts these fields, and writeFrameData writes them
 * before the records.
 */
package ru.melnonor.libegts;

import java.util.List;

import org.glassfish.grizzly.Buffer;

/**
 * EGTS_PT_RESPONSE: frame data starts with RPID (2) and PR (1), then optional service records.
 */
public class EgtsResponsePacket extends EgtsPacket {

    private final int responsePacketId;
    private final int processingResult;

    public EgtsResponsePacket(int pid, List<EgtsServiceRecord> records, int responsePacketId, int processingResult) {
        super(pid, PT_RESPONSE, records, 3);
        this.responsePacketId = responsePacketId;
        this.processingResult = processingResult;
    }

    /**
     * Reads RPID and PR from a parsed RESPONSE packet.
     */
    public EgtsResponsePacket(EgtsPacket packet) {
        super(packet);
        byte[] data = packet.frameData;
        // RPID is little-endian: bytes 0x34 and 0x12 give 0x1234. Frame data shorter than three
        // bytes sets both fields to -1.
        responsePacketId = data != null && data.length >= 3 ? (data[0] & 0xFF) | (data[1] & 0xFF) << 8 : -1;
        processingResult = data != null && data.length >= 3 ? data[2] & 0xFF : -1;
    }

    @Override
    protected void writeFrameData(Buffer buffer) {
        buffer.putShort((short) responsePacketId);
        buffer.put((byte) processingResult);
        super.writeFrameData(buffer);
    }

    public int getResponsePacketId() {
        return responsePacketId;
    }

    public int getProcessingResult() {
        return processingResult;
    }

    @Override
    public String toString() {
        return super.toString() + "[RPID=" + responsePacketId + ", PR=" + processingResult + "]";
    }
}
