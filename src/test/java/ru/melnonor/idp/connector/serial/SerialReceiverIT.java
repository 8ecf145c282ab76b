package ru.melnonor.idp.connector.serial;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.tcp.tunnel.ModemRig;

/** Over a serial port (COM row, jssc): a CSD data call from the modem stand-in on one end of a socat pty pair is answered, acknowledged, dumped and routed. */
public class SerialReceiverIT {

    @Test
    public void csdOverSerialPort() throws Exception {
        try (ModemRig rig = new ModemRig()) {
            rig.run("socat", "-d", "-d", "pty,raw,echo=0,link=/tmp/idp-com-receivers-a", "pty,raw,echo=0,link=/tmp/idp-com-receivers-b");
            rig.await("starting data transfer loop", 10);
            rig.receiver(4, 2, "\"PORT_NAME\":\"/tmp/idp-com-receivers-b\"", 17456);
            rig.stub("csd", "serial", "/tmp/idp-com-receivers-a", "imei=867440000000111", "delay=2");
            rig.await("ACK CSD (event accepted)", 30);
            rig.awaitRouted(867440000000111L, 20);
        }
    }
}
