package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J7: the catalogues list the reference rows. */
public class CataloguesIT {

    @Test
    public void cataloguesListReferenceRows() throws Exception {
        Rest types = Rest.post("connector-types", Rest.ROOT, null);
        assertEquals(200, types.status, types.body);
        assertTrue(types.body.contains("\"code\":\"TCP\"") && types.body.contains("\"propertyKey\":\"PORT\""), types.body);
        assertTrue(Rest.post("protocols", Rest.ROOT, null).body.contains("\"code\":\"KONTAKT\""));
        assertTrue(Rest.post("recovery-policies", Rest.ROOT, null).body.contains("\"code\":\"DELIVER_FIFO\""));
        assertEquals(200, Rest.post("connector-groups", Rest.ROOT, null).status);
    }
}
