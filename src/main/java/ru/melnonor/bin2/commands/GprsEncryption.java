/*
 * Store command carrying one 17-byte data item at index 0xECE, structure 1: an enable flag byte
 * followed by the key bytes decoded from the hex string.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.melnonor.bin2.protocol.Utils;

public class GprsEncryption extends StoreCommandV1 {
    public GprsEncryption(short packetNumber, byte srcAddress, byte dstAddress, boolean enable, String xtea) {
        super(packetNumber, srcAddress, dstAddress);
        
        // One flag byte plus up to 16 key bytes; with a null or empty key the last 16 bytes stay
        // zero, and all 17 are still sent.
        ByteBuffer record = ByteBuffer.allocate(17);
        record.order(ByteOrder.LITTLE_ENDIAN);
        
        record.put(enable ? (byte)1 : (byte)0);
        
        if (xtea != null && !xtea.isEmpty()) {
            byte[] xteaBytes = Utils.hexToBytes(xtea);
            // Decoded bytes beyond 16 make put throw BufferOverflowException.
            record.put(xteaBytes);
        }
        
        // Rewind keeps the limit at 17, so the whole record is sent whatever the key length.
        record.rewind();
        
        addIndexedCommand((short)0xECE, (short)1, record);
        
    }
}
