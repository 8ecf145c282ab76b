/*
 * Pushes two reads of Contact 5 text through ContactMessageFilter in a FilterRig and checks the
 * split. Text is cut into packets at whichever delimiter comes first, and a piece with no
 * delimiter yet waits for the next read.
 */
package ru.melnonor.idp.protocol.contact5.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.FilterRig;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.protocol.contact5.C5ConnectionDescriptor;

class ContactMessageFilterTest {

    @Test
    void nearestDelimiterEndsThePacketAndTheRestIsKept() throws Exception {
        // start and stop are given empty bodies, so the filter gets a connector object that runs
        // nothing of its own.
        IDPConnector connector = new IDPConnector(null, 0, "it-units", false) {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }
        };
        // Each message the filter passes on is a byte array; decoding it as ASCII lets the asserts
        // compare plain strings.
        try (FilterRig rig = new FilterRig(new ContactMessageFilter(connector), C5ConnectionDescriptor::new,
                m -> new String((byte[]) m, StandardCharsets.US_ASCII))) {
            // "\r\nOK\r\n" first, then "A\r" (the A stays in the packet), then "\rOK\r", then a tail
            rig.send("+v 1.0\r\nOK\r\nE 12 5A\rX\rOK\rH 1".getBytes(StandardCharsets.US_ASCII),
                    " 2\rOK\r".getBytes(StandardCharsets.US_ASCII));
            assertEquals("+v 1.0", rig.next());
            assertEquals("E 12 5A", rig.next());
            assertEquals("X", rig.next());
            // "H 1" ends the first read without a delimiter and " 2" arrives in the second, so
            // this proves the tail was held and joined.
            assertEquals("H 1 2", rig.next());
            // null after four packets means the delimiters themselves never come out as packets.
            assertNull(rig.next());
        }
    }
}
