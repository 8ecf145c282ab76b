/*
 * Decodes one cell-tower record from a byte buffer into a named map, which getLbsData exposes and
 * toString prints.
 */
package ru.melnonor.idp.commands.responses;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IDPSendLbsResponse {

    private final Map<String, Object> lbsData = new ConcurrentHashMap<>();

    public IDPSendLbsResponse(ByteBuffer data) {
        // Skips byte 0 and reads in the buffer's byte order. The fields take 12 bytes, so at least
        // 13 bytes are needed before the limit, or a read throws BufferUnderflowException.
        data.position(1);
        lbsData.put("mcc", data.getShort());
        lbsData.put("mnc", data.getShort());
        lbsData.put("cellid", data.getInt());
        lbsData.put("lac", data.getShort());
        // Masking makes rxl unsigned: raw 0xFFFF becomes 65535, not -1. mcc, mnc and lac stay
        // signed shorts.
        lbsData.put("rxl", data.getShort() & 0xFFFF);
    }

    public Map<String, Object> getLbsData() {
        return lbsData;
    }

    @Override
    public String toString() {
        return "IDPSendLbsResponse{" +
                "lbsData=" + lbsData +
                '}';
    }
}
