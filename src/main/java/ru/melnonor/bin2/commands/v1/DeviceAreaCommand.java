/*
 * Builds a store command under code 0x0067, index 1, with a two-byte payload: an area number
 * followed by a state byte.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class DeviceAreaCommand extends StoreCommandV1 {

    public DeviceAreaCommand(short packetNumber, byte srcAddress, byte dstAddress, int area, boolean state) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(2);
        // The int is cut to its low 8 bits, so 257 becomes 1.
        commandBuffer.put((byte) area);
        // True is encoded as 1 and false as 2, never as 0.
        commandBuffer.put((byte) (state ? 1 : 2));
        addIndexedCommand((short) 0x0067, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
