/*
 * Builds a store command under code 0x05AB, index 1, whose single payload byte reflects the
 * allowHistory argument.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class AllowHistoryRequest extends StoreCommandV1 {

    public AllowHistoryRequest(short packetNumber, byte srcAddress, byte dstAddress, boolean allowHistory) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(1);
        // True is written as 1 and false as 0, and this one put fills the one-byte buffer.
        commandBuffer.put((byte) (allowHistory ? 1 : 0));
        addIndexedCommand((short) 0x05AB, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
