/*
 * Holds a Grizzly Buffer together with an EgtsPacket. Both are set once in the constructor and are
 * then only read through getters, with no null checks.
 */
package ru.melnonor.idp.protocol.egts;

import org.glassfish.grizzly.Buffer;

import ru.melnonor.libegts.EgtsPacket;

public class EgtsPacketDescriptor {

    private Buffer buffer;
    private EgtsPacket packet;

    public EgtsPacketDescriptor(Buffer buffer, EgtsPacket packet) {
        this.buffer = buffer;
        this.packet = packet;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public EgtsPacket getPacket() {
        return packet;
    }

}
