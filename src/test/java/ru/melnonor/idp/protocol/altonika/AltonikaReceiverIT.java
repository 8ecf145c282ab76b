package ru.melnonor.idp.protocol.altonika;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ru.melnonor.idp.connector.tcp.tunnel.ModemRig;

/**
 * ALTONIKA_202, _200_P, _200_RD over a TCP tunnel: the receiver sends one packet; 202 is acknowledged with
 * '6', the time and its checksum, 200P with "~K0000000i", 200RD gets no reply. The event of the account's
 * surrogate IMEI is dumped and routed to the Surgard stand-in.
 */
public class AltonikaReceiverIT {

    @ParameterizedTest
    @CsvSource({"altonika-202, 8, 4402, 17450, (crc ok), 1132E130", "altonika-200p, 6, 1224, 17451, ACK 200P ~K0000000i, 04C8E131 04C8E110",
            "altonika-200rd, 7, 4403, 17452, >> 001133A000, 1133E131 1133E110"})
    public void packetOverTunnel(String mode, int protocolId, int account, int port, String reply, String routed) throws Exception {
        try (ModemRig rig = new ModemRig()) {
            rig.stub(mode, "tcp", String.valueOf(port), "account=" + account, "a=0A", "delay=2");
            rig.receiver(protocolId, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"" + port + "\"", port + 3);
            rig.await(reply, 30);
            rig.awaitRouted(1000000000000000L + account, 20);
            // a 200 report with two flags changed (a=0A: perimeter, fire) routes both events
            for (String event : routed.split(" ")) {
                rig.await(event, 20);
            }
        }
    }
}
