package ru.melnonor.idp.protocol.dortransnav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.gr.GeoritmIT;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbIT;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** J32: a DORTRANSNAV connector authorises at the stand-in, passes on a device's track points and pings when idle. */
public class DortransnavIT {

    static final long IMEI = 861390000000021L;

    @Test
    public void trackPointsReachTheDortransnavServer() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        Process stub = GeoritmIT.stub(lines, "java", "stubs/dortransnav/DortransnavStub.java", "17503");
        String dtn = null, tel = null;
        try {
            GeoritmIT.await(lines, l -> l.contains("listening"));
            dtn = ConnectorsIT.create("it-dtn-" + System.nanoTime(), 26, true, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17503\","
                    + "\"DEVICE_TYPE\":\"698\",\"CONNECTION_TIMEOUT\":\"20\",\"PING_PERIOD\":\"5\"");
            tel = ConnectorsIT.create("it-dtn-tel-" + System.nanoTime(), 14, false,
                    "\"HOST\":\"0.0.0.0\",\"PORT\":\"17504\",\"CONNECTION_TIMEOUT\":\"120\"");
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + tel + ",\"to\":" + dtn + ",\"recoveryPolicyId\":2}").status);
            GeoritmIT.await(lines, l -> l.contains("AUTH pack=") && l.endsWith("crc ok"));

            ConnectorsIT.awaitListening(17504, true);
            long t = (System.currentTimeMillis() / 1000 - 600) * 1000;
            TeltonikaFmbIT.avl(17504, IMEI, new long[]{t, 557500000, 375000000, 37}, new long[]{t + 10000, -338000000, 1512500000, 74});
            GeoritmIT.await(lines, l -> l.contains("time=" + Instant.ofEpochMilli(t) + " lat=55.75 lon=37.5 speed=37 ") && l.endsWith("crc ok"));
            GeoritmIT.await(lines, l -> l.contains("time=" + Instant.ofEpochMilli(t + 10000) + " lat=-33.8 lon=151.25 speed=74 "));
            GeoritmIT.awaitDelivered(tel, dtn, IMEI);
            int seen = lines.size();
            GeoritmIT.await(lines, l -> lines.indexOf(l) >= seen && l.contains("PING pack=") && l.endsWith("crc ok"));
        } finally {
            for (String id : new String[]{tel, dtn}) {
                if (id != null) {
                    Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + id + "}");
                }
            }
            stub.destroy();
        }
    }
}
