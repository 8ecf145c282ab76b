/*
 * Protocol-2 read request; it adds nothing to RequestV2 beyond its own type.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class ReadRequestV2 extends RequestV2 {

    public ReadRequestV2(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

}
