/*
 * A DortransnavStub is started and the PeerRig's inbound connector is routed to it. The test waits
 * for its auth line, then sends two Teltonika AVL points into port 17504. It checks each point as
 * the stub prints it, then that delivery is recorded, and finally that one more ping arrives.
 */
package ru.melnonor.idp.protocol.dortransnav;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.connector.gr.GeoritmIT;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbIT;

/** A DORTRANSNAV connector authorises at the stand-in, passes on a device's track points and pings when idle. */
public class DortransnavIT {

    static final long IMEI = 861390000000021L;

    @Test
    public void trackPointsReachTheDortransnavServer() throws Exception {
        try (PeerRig rig = new PeerRig(14, 17504)) {
            rig.peer("listening", "java", "stubs/dortransnav/DortransnavStub.java", "17503");
            rig.route(26, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17503\",\"DEVICE_TYPE\":\"698\",\"CONNECTION_TIMEOUT\":\"20\",\"PING_PERIOD\":\"5\"");
            rig.awaitPrinted("AUTH pack=0 length=28 crc ok", 1);

            // Ten minutes back, truncated to whole seconds, so the time the stub prints equals
            // Instant.ofEpochMilli(t).
            long t = (System.currentTimeMillis() / 1000 - 600) * 1000;
            // Coordinates go in as degrees times 10^7: 557500000 is printed as lat=55.75, and
            // -338000000 as lat=-33.8.
            TeltonikaFmbIT.avl(17504, IMEI, new long[]{t, 557500000, 375000000, 37}, new long[]{t + 10000, -338000000, 1512500000, 74});
            rig.awaitPrinted("time=" + Instant.ofEpochMilli(t) + " lat=55.75 lon=37.5 speed=37 course=90 alt=150 satellites=9 crc ok", 1);
            rig.awaitPrinted("time=" + Instant.ofEpochMilli(t + 10000) + " lat=-33.8 lon=151.25 speed=74 course=90 alt=150 satellites=9 crc ok", 1);
            GeoritmIT.awaitDelivered(rig.in, rig.out, IMEI);
            String ping = " length=12 crc ok"; // a ping package: one more comes while nothing is queued
            // With limit -1, split keeps a trailing empty piece, so pieces minus one counts every
            // ping line, even one at the very end; waiting for one more proves a fresh ping.
            int pings = rig.printed().split(ping, -1).length - 1;
            rig.awaitPrinted(ping, pings + 1);
        }
    }
}
