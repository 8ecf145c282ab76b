/*
 * Builds a store command under code 0x02D1 whose index is the number argument and whose single
 * payload byte is 1 for true and 0 for false.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class DeviceOutCommand extends StoreCommandV1 {

    public DeviceOutCommand(short packetNumber, byte srcAddress, byte dstAddress, int number, boolean state) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(1);
        commandBuffer.put((byte) (state ? 1 : 0));
        // The int index is cast to short, which keeps its low 16 bits, so 70000 becomes 4464.
        addIndexedCommand((short) 0x02D1, (short) number, commandBuffer);
    }

}
//====================================================================================================================//
