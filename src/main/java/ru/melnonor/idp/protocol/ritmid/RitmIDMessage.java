/*
 * Immutable envelope that the client connector queues as an IDPMessage payload. It carries the
 * packet to write together with the producer, message id and sid it came from. Pings use id 0, the
 * connector itself as producer, and a null sid.
 */
package ru.melnonor.idp.protocol.ritmid;

import java.io.Serializable;

import ru.melnonor.idp.connector.IDPConnector;

public class RitmIDMessage implements Serializable {
    final private Long packetDumpsId;
    final private IDPConnector producer;
    final private RitmIDPacket packet;
    final private String sid;

    public RitmIDMessage(Long packetDumpsId, IDPConnector producer, RitmIDPacket packet, String sid) {
        this.packetDumpsId = packetDumpsId;
        this.producer = producer;
        this.packet = packet;
        this.sid = sid;
    }

    public Long getPacketDumpsId() {
        return packetDumpsId;
    }

    public IDPConnector getProducer() {
        return producer;
    }

    public RitmIDPacket getPacket() {
        return packet;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public String toString() {
        return "RitmIDMessage{" + "packetDumpsId=" + packetDumpsId + ", producer=" + producer + ", packet=" + packet + ", sid=" + sid + '}';
    }
}
