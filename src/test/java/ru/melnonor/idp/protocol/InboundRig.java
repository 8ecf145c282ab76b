package ru.melnonor.idp.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import ru.melnonor.idp.protocol.contact5.KontaktIT;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** An inbound connector made over REST for one IT, a device socket to it and the dumps it stores; deleted on close. */
public class InboundRig implements AutoCloseable {

    public final String id;
    private Socket socket;

    public InboundRig(int protocolId, String properties) throws IOException {
        id = ConnectorsIT.create("it-inbound-" + System.nanoTime(), protocolId, false, properties);
    }

    public InboundRig connect(int port) throws Exception {
        ConnectorsIT.awaitListening(port, true);
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        return this;
    }

    /** Sends the bytes as one write and returns the reply of the given length in hex. */
    public String send(byte[] bytes, int replyLength) throws IOException {
        socket.getOutputStream().write(bytes);
        byte[] reply = new byte[replyLength];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        StringBuilder hex = new StringBuilder();
        for (byte b : reply) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Waits for a dump of this connector's sessions whose dump_info type is 0 (event) or 1 (track point). */
    public void awaitDump(int dumpType) throws Exception {
        KontaktIT.await("select count(*) from packet_dumps pd join sessions s on s.uuid = pd.session_uuid"
                + " join dump_info i on i.id = pd.id where s.connector_id = ? and i.dump_type = ?", n -> n > 0, id, dumpType);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + id + "}");
    }
}
