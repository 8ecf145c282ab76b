/*
 * Starts the device-info stub on port 8090, creates a JSON connector on 17460, logs a device in on
 * it, then asks three shell endpoints about that IMEI. The list-connections reply must name the
 * connector. With its outer brackets stripped, that reply is posted as is to shell-info to get the
 * browser link. The finally block deletes the connector and stops the stub whether or not the
 * asserts pass.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.json.JsonConnectorIT;

/** A JSON device logged in on a connector gets a shell; its info comes from the device-info stand-in. */
public class ShellIT {

    /** A JSON device with firmware TEST.002.000 logs in on the port; the login's result is checked. */
    public static Socket jsonLogin(int port, String imei) throws Exception {
        // Checked before logging in, because a connector created just before may not be listening
        // yet.
        ConnectorsIT.awaitListening(port, true);
        return JsonConnectorIT.loggedIn(port, imei, "TEST.002.000");
    }

    @Test
    public void connectedDeviceHasShellInfo() throws Exception {
        Process devinfo = new ProcessBuilder("java", "stubs/devinfo/DevInfoStub.java", "8090", "stubs/devinfo/files").inheritIO().start();
        String connector = ConnectorsIT.create("it-rest-json-" + System.nanoTime(), 3, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17460\",\"CONNECTION_TIMEOUT\":\"120\"");
        try (Socket device = jsonLogin(17460, "861460000000001")) {
            // The stub's port is awaited only here, with a 30 argument, so the stub starts up
            // while the connector is created and the device logs in.
            ConnectorsIT.awaitListening(8090, true, 30);
            String imei = "{\"imei\":861460000000001}";
            Rest list = Rest.post("shell/list-connections", Rest.ROOT, imei);
            assertTrue(list.body.contains("\"connectorId\":" + connector + ",") && list.body.contains("\"webSocketPath\":\"/socket/shell/json\""), list.body);

            Rest json = Rest.post("shell/json-shell-info/", Rest.ROOT, imei);
            assertEquals(200, json.status, json.body);
            assertTrue(json.body.contains("\"location\":\"127.0.0.1:8090/shell/index.html\"") && json.body.contains("\"token\":\""), json.body);

            // Drops the first and last characters of the list reply, meaning its enclosing
            // brackets. The single entry object is then posted as the request, so this assumes the
            // list holds just this one connection.
            Rest html = Rest.post("shell/shell-info/", Rest.ROOT, list.body.substring(1, list.body.length() - 1));
            assertEquals(200, html.status, html.body);
            // Only the presence of the TOKEN parameter is checked, not its value.
            assertTrue(html.body.contains("http://127.0.0.1:8090/shell/index.html?HOST=127.0.0.1&PORT=6668&TOKEN="), html.body);
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + connector + "}");
            devinfo.destroy();
        }
    }
}
