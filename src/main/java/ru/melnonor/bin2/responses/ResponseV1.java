/*
 * Protocol-1 response type that adds nothing to BaseResponse; its subclasses build on it.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class ResponseV1 extends BaseResponse {

    public ResponseV1(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

}
