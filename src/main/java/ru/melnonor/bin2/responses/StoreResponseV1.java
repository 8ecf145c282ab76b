/*
 * Protocol-1 store response that adds nothing to ResponseV1 beyond its own type.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class StoreResponseV1 extends ResponseV1{

    public StoreResponseV1(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

}
