/*
 * The EgtsStub is started and traffic is routed to it with dispatcher type 1 and ID 77. The test
 * waits for the stub's dispatcher line, then feeds two Teltonika AVL points into port 17404. It
 * checks each record the stub prints and that delivery is recorded for the IMEI.
 */
package ru.melnonor.idp.protocol.egts;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.connector.gr.GeoritmIT;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbIT;

/** An EGTS connector authenticates at the EGTS stand-in and passes on a device's track points, not flagged moving when the record has no movement bit. */
public class EgtsIT {

    static final long IMEI = 861390000000013L;

    @Test
    public void trackPointsReachTheEgtsServer() throws Exception {
        try (PeerRig rig = new PeerRig(14, 17404)) {
            rig.peer("listening", "java", "stubs/egts/EgtsStub.java", "17403");
            rig.route(23, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17403\","
                    + "\"EGTS_DISPATCHER_USE\":\"1\",\"EGTS_DISPATCHER_TYPE\":\"1\",\"EGTS_DISPATCHER_ID\":\"77\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
            rig.awaitPrinted("service=1 dispatcher DT=1 DID=77", 1);

            // Whole seconds, ten minutes back, so the printed time matches Instant.ofEpochMilli(t)
            // exactly.
            long t = (System.currentTimeMillis() / 1000 - 600) * 1000;
            TeltonikaFmbIT.avl(17404, IMEI, new long[]{t, 557500000, 375000000, 37}, new long[]{t + 10000, -338000000, 1512500000, 74});
            rig.awaitPrinted("time=" + Instant.ofEpochMilli(t) + " lat=55.750000 lon=37.500000 speed=37.0 dir=90 flags=0x89", 1);
            // The flags differ from the first point's 0x89 only in bit 0x20, which goes with this
            // point's negative latitude; bit 0x10 stays clear in both.
            rig.awaitPrinted("time=" + Instant.ofEpochMilli(t + 10000) + " lat=-33.800000 lon=151.250000 speed=74.0 dir=90 flags=0xa9", 1);
            GeoritmIT.awaitDelivered(rig.in, rig.out, IMEI);
        }
    }
}
