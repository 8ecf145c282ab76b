package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/** J14: a JSON device logged in on a connector gets a shell; its info comes from the device-info stand-in. */
public class ShellIT {

    /** A JSON device with firmware TEST.002.000 logs in on the port; the login's result is checked. */
    public static Socket jsonLogin(int port, String imei) throws Exception {
        ConnectorsIT.awaitListening(port, true);
        Socket device = new Socket("127.0.0.1", port);
        String login = "{\"sid\":0,\"commands\":[{\"sn\":1,\"command\":\"login\",\"params\":{\"main_imei\":\"" + imei + "\","
                + "\"transmission_channel\":1,\"version\":\"TEST.002.000\"}}],\"";
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(login.getBytes(StandardCharsets.UTF_8))));
        device.getOutputStream().write((login + "md5\":\"" + md5 + "\"}").getBytes(StandardCharsets.UTF_8));
        device.setSoTimeout(5000);
        byte[] reply = new byte[200];
        InputStream in = device.getInputStream();
        assertTrue(new String(reply, 0, in.read(reply), StandardCharsets.UTF_8).startsWith("{\"sid\":0,\"results\":[{\"sn\":1,\"result\":0}]"));
        return device;
    }

    @Test
    public void connectedDeviceHasShellInfo() throws Exception {
        Process devinfo = new ProcessBuilder("java", "stubs/devinfo/DevInfoStub.java", "8090", "stubs/devinfo/files").inheritIO().start();
        String connector = ConnectorsIT.create("it-rest-json-" + System.nanoTime(), 3, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17460\",\"CONNECTION_TIMEOUT\":\"120\"");
        try (Socket device = jsonLogin(17460, "861460000000001")) {
            ConnectorsIT.awaitListening(8090, true, 30);
            String imei = "{\"imei\":861460000000001}";
            Rest list = Rest.post("shell/list-connections", Rest.ROOT, imei);
            assertTrue(list.body.contains("\"connectorId\":" + connector + ",") && list.body.contains("\"webSocketPath\":\"/socket/shell/json\""), list.body);

            Rest json = Rest.post("shell/json-shell-info/", Rest.ROOT, imei);
            assertEquals(200, json.status, json.body);
            assertTrue(json.body.contains("\"location\":\"127.0.0.1:8090/shell/index.html\"") && json.body.contains("\"token\":\""), json.body);

            Rest html = Rest.post("shell/shell-info/", Rest.ROOT, list.body.substring(1, list.body.length() - 1));
            assertEquals(200, html.status, html.body);
            assertTrue(html.body.contains("http://127.0.0.1:8090/shell/index.html?HOST=127.0.0.1&PORT=6668&TOKEN="), html.body);
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + connector + "}");
            devinfo.destroy();
        }
    }
}
