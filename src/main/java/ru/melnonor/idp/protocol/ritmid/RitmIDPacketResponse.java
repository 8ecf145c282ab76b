package ru.melnonor.idp.protocol.ritmid;

/**
 * Reply to an alert or a ping, carrying the number of the packet it answers; status 1 means
 * accepted.
 */
public class RitmIDPacketResponse extends RitmIDPacket {
    // статус
    public int status;

    public RitmIDPacketResponse() {
        type = "response";
    }

    public RitmIDPacketResponse(int packetNumber, int status) {
        super(packetNumber, "response");
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return super.toString() + ": RitmIDPacketResponse{" + "status=" + status + '}';
    }
}
