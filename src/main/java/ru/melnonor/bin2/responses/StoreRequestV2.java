/*
 * Protocol-2 store request: the RequestV2 command index and structure count plus a raw data
 * buffer, which stays null until setData is called.
 */
package ru.melnonor.bin2.responses;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class StoreRequestV2 extends RequestV2 {

    private ByteBuffer data = null;

    public StoreRequestV2(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

    public ByteBuffer getData() {
        return data;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }
}
