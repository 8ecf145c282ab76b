/*
 * Builds a store command under code 0x0011 with a single payload byte of 0x01.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//
public class GetLbsCommand extends StoreCommandV1 {

    public GetLbsCommand(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        ByteBuffer data = ByteBuffer.allocate(1);
        data.put((byte) 0x01);
        // Uses index 0, while most store commands in this package use index 1.
        addIndexedCommand((short) 0x0011, (short) 0x0000, data);
    }
}
//====================================================================================================================//
