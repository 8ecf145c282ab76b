/*
 * Sends live commands over REST to an IMEI with no open session and checks the failure shape of
 * each one. It then creates the object and checks that set-followed is stored as a deferred
 * command, reading the row straight from the database. The JDBC connection stays open for the
 * whole test, so the finally block can delete the deferred rows before the object and connector
 * are removed.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Live device commands over REST with the device not connected: they fail or read empty, set-followed is queued as a deferred command. */
public class CommandsIT {

    @Test
    public void commandsToDeviceNotConnected() throws Exception {
        // The connector only supplies a connectorId for objects/create; no device ever connects to
        // its port.
        String connector = ConnectorsIT.create("it-rest-kontakt-" + System.nanoTime(), 2, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17462\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"0\"");
        // imei is an unclosed JSON prefix, and each call appends its own fields and the closing
        // brace.
        String imei = "{\"imei\":861460000000003";
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/idp", "idp", "idp")) {
            // The query is prepared here but run only after set-followed, so it sees the row that
            // call inserts.
            PreparedStatement dc = db.prepareStatement("select command_idx, arguments from deffered_commands where imei = ?");
            dc.setLong(1, 861460000000003L);
            try {
                Rest arm = Rest.post("objects/arm", Rest.ROOT, imei + ",\"area\":1}");
                assertEquals(500, arm.status);
                assertTrue(arm.body.contains("\"hdr\":\"Command failed\""), arm.body);
                // Each command has its own not-connected shape: arm answers 500, areas-state a -1
                // map, block and lock-state false, and out-get 500.
                assertEquals("{\"state\":{\"-1\":-1}}", Rest.post("objects/areas-state", Rest.ROOT, imei + "}").body);
                assertEquals("{\"result\":false}", Rest.post("objects/block", Rest.ROOT, imei + ",\"out\":1}").body);
                assertEquals("{\"state\":false}", Rest.post("objects/lock-state", Rest.ROOT, imei + "}").body);
                assertEquals(500, Rest.post("objects/out-get", Rest.ROOT, imei + ",\"outNum\":1}").status);

                assertEquals(200, Rest.post("objects/create", Rest.ROOT, imei + ",\"connectorId\":" + connector + ",\"extId\":3,\"name\":\"it-rest-obj\"}").status);
                assertEquals("[861460000000003]", Rest.post("objects/set-followed", Rest.ROOT, "{\"imeis\":[861460000000003],\"state\":1}").body);
                ResultSet rs = dc.executeQuery();
                assertTrue(rs.next());
                // The row is compared as command index and arguments joined by one space.
                assertEquals("1458 {\"state\":true}", rs.getInt(1) + " " + rs.getString(2));
            } finally {
                // Deferred rows are deleted first, by IMEI, so a failed run leaves none for the
                // next run.
                PreparedStatement del = db.prepareStatement("delete from deffered_commands where imei = ?");
                del.setLong(1, 861460000000003L);
                del.executeUpdate();
                Rest.post("objects/delete", Rest.ROOT, imei + "}");
                Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + connector + "}");
            }
        }
    }
}
