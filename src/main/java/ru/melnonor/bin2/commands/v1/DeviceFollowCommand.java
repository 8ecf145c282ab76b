/*
 * Builds a store command under code 0x05B2, index 1, whose single payload byte is 1 when state is
 * true and 0 when it is false.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class DeviceFollowCommand extends StoreCommandV1 {

    public DeviceFollowCommand(short packetNumber, byte srcAddress, byte dstAddress, boolean state) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(1);
        commandBuffer.put((byte) (state ? 1 : 0));
        // DeviceQueryFollowStateCommand sends a read request with this same code, 0x05B2.
        addIndexedCommand((short) 0x05B2, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
