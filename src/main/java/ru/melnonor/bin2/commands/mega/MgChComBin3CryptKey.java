/*
 * Builds a store command under code 0x283D, index 1, whose 16-byte payload holds a key given as a
 * hex string.
 */
package ru.melnonor.bin2.commands.mega;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.melnonor.bin2.commands.StoreCommandV1;
import ru.melnonor.bin2.protocol.Utils;

//====================================================================================================================//

public class MgChComBin3CryptKey extends StoreCommandV1 {

    public MgChComBin3CryptKey(short packetNumber, byte srcAddress, byte dstAddress, String xteaKey) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(16);
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Utils.hexToBytes turns the hex text into bytes. More than 16 bytes makes put throw
        // BufferOverflowException, and fewer leaves the rest of the payload as zero bytes.
        byte[] bytesXteaKey = Utils.hexToBytes(xteaKey);
        commandBuffer.put(bytesXteaKey);
        // Rewinding sets the position back to 0 before the buffer is handed to addIndexedCommand.
        commandBuffer.rewind();
        addIndexedCommand((short) 0x283D, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
