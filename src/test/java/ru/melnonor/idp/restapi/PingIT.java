/*
 * Posts to ping and version with no credentials and expects 200 from both, with ping also
 * reporting success 1; the version body is not checked.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Ping and version answer without auth. */
public class PingIT {

    @Test
    public void pingAndVersionAnswerWithoutAuth() throws Exception {
        Rest ping = Rest.post("ping", null, null);
        assertEquals(200, ping.status, ping.body);
        assertTrue(ping.body.contains("\"success\":1"), ping.body);
        Rest version = Rest.post("version", null, null);
        assertEquals(200, version.status, version.body);
    }
}
