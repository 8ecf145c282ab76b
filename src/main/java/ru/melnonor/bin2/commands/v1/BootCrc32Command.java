/*
 * Builds a store command under code 0xFFF7, index 1, with an 8-byte little-endian payload that
 * holds the firmware CRC followed by the firmware size.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class BootCrc32Command extends StoreCommandV1 {

    public BootCrc32Command(short packetNumber, byte srcAddress, byte dstAddress, int firmwareSize, int firmwareCrc) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer commandBuffer = ByteBuffer.allocate(4 * 2);
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The CRC goes first even though the constructor takes the size first. For example, a size
        // of 0x00010000 lands in bytes 4 to 7 as 00 00 01 00.
        commandBuffer.putInt(firmwareCrc);
        commandBuffer.putInt(firmwareSize);
        addIndexedCommand((short) 0xFFF7, (short) 1, commandBuffer);
    }

}
//====================================================================================================================//
