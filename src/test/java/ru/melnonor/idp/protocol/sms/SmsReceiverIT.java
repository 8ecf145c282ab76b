package ru.melnonor.idp.protocol.sms;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.tcp.tunnel.ModemRig;

/** SMS over a TCP tunnel: IDP sets the modem up, lists the SMS announced by +CMTI, stores its Contact ID event and deletes it (AT+CMGD) as the acknowledgement; the event is dumped and routed. */
public class SmsReceiverIT {

    @Test
    public void smsOverTunnel() throws Exception {
        try (ModemRig rig = new ModemRig()) {
            rig.stub("sms", "tcp", "17448", "imei=867440000000102", "delay=2");
            rig.receiver(5, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17448\"", 17449);
            rig.await("ACK SMS: IDP deleted sms 1", 30);
            rig.awaitRouted(867440000000102L, 20);
        }
    }
}
