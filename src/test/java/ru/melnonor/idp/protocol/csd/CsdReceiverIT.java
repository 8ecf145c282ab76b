package ru.melnonor.idp.protocol.csd;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.tcp.tunnel.ModemRig;

/** CSD over a TCP tunnel: the modem rings, IDP answers (AT+CLCC, ATA), takes {"imei":..} and one Contact ID line, acknowledges each with ">>>"; the event is dumped and routed. */
public class CsdReceiverIT {

    @Test
    public void dataCallOverTunnel() throws Exception {
        try (ModemRig rig = new ModemRig()) {
            rig.stub("csd", "tcp", "17446", "imei=867440000000101", "delay=2");
            rig.receiver(4, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17446\"", 17447);
            rig.await("ACK CSD (event accepted)", 30);
            rig.awaitRouted(867440000000101L, 20);
        }
    }
}
