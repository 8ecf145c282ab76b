/*
 * Protocol-1 store request that reuses the indexed command list of ReadResponseV1 unchanged.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class StoreRequestV1 extends ReadResponseV1 {

    public StoreRequestV1(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }
}
