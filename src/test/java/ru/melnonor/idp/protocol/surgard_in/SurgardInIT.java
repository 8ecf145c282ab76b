package ru.melnonor.idp.protocol.surgard_in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.melnonor.idp.protocol.InboundRig;

/** A Surgard record (account 0x1234, alarm 130, area 01, zone 003) is acked with 0x06 and dumped as an event. */
public class SurgardInIT {

    static final String RECORD = "5011 181234E13001003";

    /** IN_SURGARDV4 and IN_SURGARD listen; the receiver connects and sends the record ended by 0x14. */
    @ParameterizedTest
    @CsvSource({"9, 17330", "10, 17331"})
    public void serverAcksRecord(int protocolId, int port) throws Exception {
        try (InboundRig rig = new InboundRig(protocolId, "\"HOST\":\"0.0.0.0\",\"PORT\":\"" + port + "\",\"OBJECT_PREFIX\":\"132\",\"CONNECTION_TIMEOUT\":\"120\"")) {
            assertEquals("06", rig.connect(port).send((RECORD + "\u0014").getBytes(StandardCharsets.US_ASCII), 1));
            rig.awaitDump(0);
        }
    }

    /** IN_SURGARD_CLIENT connects to the receiver stand-in, which sends the record and prints the answer. */
    @Test
    public void clientTakesRecordFromReceiver() throws Exception {
        File out = File.createTempFile("surgard-source", ".out");
        Process stub = new ProcessBuilder("java", "stubs/surgard_in/SurgardSourceStub.java", "17332", RECORD)
                .redirectErrorStream(true).redirectOutput(out).start();
        try (InboundRig rig = new InboundRig(11, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17332\",\"OBJECT_PREFIX\":\"132\","
                + "\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"")) {
            String printed = "";
            for (int i = 0; i < 300 && !printed.contains("-> "); i++) {
                Thread.sleep(100);
                printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII);
            }
            assertEquals(true, printed.contains("\"" + RECORD + "\" -> ACK"), printed);
            rig.awaitDump(0);
        } finally {
            stub.destroy();
            out.delete();
        }
    }
}
