/*
 * Serializes a TmKey PDU to JSON and reads it back through the base type. The test checks that the
 * JSON names the concrete class in an @class property, and that deserialize restores that class
 * and its fields.
 */
package ru.melnonor.gr.connector.pdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class GeoritmCommandFactoryTest {

    @Test
    public void pduReadsBackAsSameClass() throws Exception {
        TmKey pdu = new TmKey("idp-1", 7, 0);
        pdu.setImei(861230041234567L);
        pdu.setTmKey("00000A1B2C3D");

        String json = GeoritmCommandFactory.serialize(pdu);
        assertTrue(json.contains("\"@class\":\"ru.melnonor.gr.connector.pdu.TmKey\""), json);

        // The declared type is the base GeoritmIDPCommand, so the class check below shows that
        // deserialize chose TmKey from @class.
        GeoritmIDPCommand back = GeoritmCommandFactory.deserialize(json);
        assertEquals(TmKey.class, back.getClass());
        assertEquals("idp-1", back.getIdpInstanceId());
        assertEquals(7, back.getSequenceNumber());
        assertEquals(861230041234567L, ((TmKey) back).getImei());
        assertEquals("00000A1B2C3D", ((TmKey) back).getTmKey());
    }
}
