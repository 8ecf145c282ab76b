package ru.melnonor.idp.connector.tcp.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/**
 * For the receiver ITs (CSD, SMS, ALTONIKA_*): runs stand-ins, makes an inbound receiver row routed to a
 * SURGARD connector on a Surgard stand-in, waits for the stand-in's output and for the routed dump.
 */
public class ModemRig implements AutoCloseable {

    private final List<Process> processes = new ArrayList<>();
    private final List<String> connectors = new ArrayList<>();
    private final StringBuffer output = new StringBuffer();
    private String receiver, out;

    /** Starts a program (a stand-in, socat); its output is kept for {@link #await}. */
    public void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(p);
        new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                for (int c; (c = in.read()) >= 0; ) {
                    output.append((char) c);
                }
            } catch (Exception e) {
            }
        }).start();
    }

    public void stub(String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "stubs/modem/ModemStub.java";
        System.arraycopy(args, 0, cmd, 2, args.length);
        run(cmd);
    }

    /** Inbound receiver row of type typeId (1 TCP, 2 COM) routed to a new SURGARD row, made first, on a stand-in at surgardPort. */
    public String receiver(int protocolId, int typeId, String properties, int surgardPort) throws Exception {
        run(System.getProperty("java.home") + "/bin/java", "stubs/surgard/SurgardStub.java", String.valueOf(surgardPort));
        out = ConnectorsIT.create("it-receivers-sg-" + System.nanoTime(), 20, true, "\"HOST\":\"127.0.0.1\",\"PORT\":\""
                + surgardPort + "\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
        connectors.add(out);
        await(" connected\n", 20); // the Surgard stand-in's line: events before this are not routed (recovery policy 1)
        receiver = ConnectorsIT.create("it-receivers-" + System.nanoTime(), protocolId, typeId, false, properties);
        connectors.add(receiver);
        assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + receiver + ",\"to\":" + out + ",\"recoveryPolicyId\":1}").status);
        return receiver;
    }

    public void await(String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && output.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(output.indexOf(text) >= 0, "no \"" + text + "\" in:\n" + output);
    }

    /** Waits until a session of the receiver for imei has a packet_dumps row that the SURGARD row has taken (last_packets). */
    public void awaitRouted(long imei, int seconds) throws Exception {
        String sql = "select p.id from sessions s join packet_dumps p on p.session_uuid = s.uuid"
                + " join last_packets l on l.from_id = s.connector_id and l.packet_id = p.id where s.connector_id = ? and s.imei = ? and l.to_id = ?";
        for (int i = 0; i < seconds * 5 && PeerRig.query(sql, receiver, imei, out) < 0; i++) {
            Thread.sleep(200);
        }
        assertTrue(PeerRig.query(sql, receiver, imei, out) > 0, "no routed dump of " + imei + " from connector " + receiver + "; stand-ins said:\n" + output);
    }

    @Override
    public void close() throws Exception {
        for (String id : connectors) {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + id + "}");
        }
        for (Process p : processes) {
            p.destroy();
        }
    }
}
