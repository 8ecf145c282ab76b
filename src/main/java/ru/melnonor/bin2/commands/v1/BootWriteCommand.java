/*
 * Builds a store command under code 0xFFF8, index 1, whose only payload byte is the ASCII
 * character '1' (0x31), not the number 1.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class BootWriteCommand extends StoreCommandV1 {

    /**
     * Takes nothing beyond the packet number and the addresses, so the payload never varies.
     */
    public BootWriteCommand(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(1);
        commandBuffer.put((byte) '1');
        addIndexedCommand((short) 0xFFF8, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
