package ru.melnonor.idp.protocol.egts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.gr.GeoritmIT;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbIT;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** J29: an EGTS connector authenticates at the EGTS stand-in and passes on a device's track points. */
public class EgtsIT {

    static final long IMEI = 861390000000013L;

    @Test
    public void trackPointsReachTheEgtsServer() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        Process stub = GeoritmIT.stub(lines, "java", "stubs/egts/EgtsStub.java", "17403");
        String egts = null, tel = null;
        try {
            GeoritmIT.await(lines, l -> l.contains("listening"));
            egts = ConnectorsIT.create("it-gregts-egts-" + System.nanoTime(), 23, true, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17403\","
                    + "\"EGTS_DISPATCHER_USE\":\"1\",\"EGTS_DISPATCHER_TYPE\":\"1\",\"EGTS_DISPATCHER_ID\":\"77\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
            tel = ConnectorsIT.create("it-gregts-tel-" + System.nanoTime(), 14, false,
                    "\"HOST\":\"0.0.0.0\",\"PORT\":\"17404\",\"CONNECTION_TIMEOUT\":\"120\"");
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + tel + ",\"to\":" + egts + ",\"recoveryPolicyId\":2}").status);
            GeoritmIT.await(lines, l -> l.contains("service=1 dispatcher DT=1 DID=77"));

            ConnectorsIT.awaitListening(17404, true);
            long t = (System.currentTimeMillis() / 1000 - 600) * 1000;
            TeltonikaFmbIT.avl(17404, IMEI, new long[]{t, 557500000, 375000000, 37}, new long[]{t + 10000, -338000000, 1512500000, 74});
            GeoritmIT.await(lines, l -> l.contains("time=" + Instant.ofEpochMilli(t) + " lat=55.750000 lon=37.500000 speed=37.0"));
            GeoritmIT.await(lines, l -> l.contains("time=" + Instant.ofEpochMilli(t + 10000) + " lat=-33.800000 lon=151.250000 speed=74.0"));
            GeoritmIT.awaitDelivered(tel, egts, IMEI);
        } finally {
            for (String id : new String[]{tel, egts}) {
                if (id != null) {
                    Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + id + "}");
                }
            }
            stub.destroy();
        }
    }
}
