/*
 * Builds a store command under code 0xFFF1, index 1, whose single payload byte is 0x01 when
 * factory is true and 0x00 otherwise.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class RebootCommand extends StoreCommandV1 {

    public RebootCommand(short packetNumber, byte srcAddress, byte dstAddress, boolean factory) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(1);
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte rebootFlag = (byte) ((factory) ? 0x01 : 0x00);
        commandBuffer.put(rebootFlag);
        // Rewinding puts the position back to 0 after the put, so the one byte lies between
        // position and limit when the buffer is handed to addIndexedCommand.
        commandBuffer.rewind();
        addIndexedCommand((short) 0xFFF1, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
