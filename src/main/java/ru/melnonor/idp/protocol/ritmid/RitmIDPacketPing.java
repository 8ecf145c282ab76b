/*
 * Keep-alive packet that the connector pushes to the head of its queue when a reply is overdue. It
 * carries only a packet number, the type "ping" and the instance id, and its reply is never
 * reported as a delivery.
 */
package ru.melnonor.idp.protocol.ritmid;

public class RitmIDPacketPing extends RitmIDPacket {
    // instanceId
    public String idpInstanceId;

    public RitmIDPacketPing() {
        type = "ping";
    }
    public RitmIDPacketPing(int packetNumber, String idpInstanceId) {
        super(packetNumber, "ping");
        this.idpInstanceId = idpInstanceId;
    }

    @Override
    public String toString() {
        return super.toString() + ": RitmIDPacketPing{" + "idpInstanceId=" + idpInstanceId + '}';
    }
}
