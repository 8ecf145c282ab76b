/*
 * Base of the packets the connector writes: a number drawn from the connector's sequencer and a
 * type string that the subclasses set to "alert" or "ping".
 */
package ru.melnonor.idp.protocol.ritmid;

public class RitmIDPacket {
    // нумератор
    public int packetNumber;
    // тип
    public String type;

    public RitmIDPacket() {
    }

    public RitmIDPacket(int packetNumber, String type) {
        this.packetNumber = packetNumber;
        this.type = type;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "RitmIDPacket{" + "packetNumber=" + packetNumber + ", type=" + type + '}';
    }
}
