/*
 * Checks how BinaryDataFilter cuts a byte stream into messages. JSON objects end at their closing
 * brace outside strings, even across reads. Several objects can share one read with whitespace
 * between them. A length-prefixed zlib frame can be split inside its length and followed by JSON.
 * Each test expects next() to return null once nothing remains.
 */
package ru.melnonor.idp.connector.json.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.FilterRig;

class BinaryDataFilterTest {

    private static FilterRig rig() throws Exception {
        return new FilterRig(new BinaryDataFilter(), null, Function.identity());
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void jsonSplitAcrossReadsEndsAtItsClosingBraceOutsideStrings() throws Exception {
        // Index 11 is the "}" inside the string value, so the first read of 12 characters ends on
        // a brace that must not close the message, and the escaped quote must not end the string.
        String json = "{\"a\":{\"s\":\"} \\\"{ \"},\"b\":1}";
        try (FilterRig rig = rig()) {
            rig.send(utf8(json.substring(0, 12)), utf8(json.substring(12)));
            assertEquals(json, rig.next());
            assertNull(rig.next());
        }
    }

    @Test
    void twoJsonMessagesInOneRead() throws Exception {
        try (FilterRig rig = rig()) {
            rig.send(utf8("{\"a\":1}\r\n {\"b\":2}\n"));
            assertEquals("{\"a\":1}", rig.next());
            assertEquals("{\"b\":2}", rig.next());
            assertNull(rig.next());
        }
    }

    @Test
    void zlibFrameSplitInsideItsLengthThenJsonInTheSameRead() throws Exception {
        String text = "{\"type\":\"Ритм\"}";
        byte[] z = BinaryDataFilter.compressZlib(utf8(text));
        byte[] tail = utf8("{\"b\":2}");
        // Layout: a 4-byte length of z, then z, then plain JSON. The split at 2 falls inside the
        // length. Bytes 2 to 8 finish the length and start the zlib data, and the last read holds
        // the rest of z and the JSON.
        byte[] frame = ByteBuffer.allocate(4 + z.length + tail.length).putInt(z.length).put(z).put(tail).array();
        try (FilterRig rig = rig()) {
            rig.send(Arrays.copyOf(frame, 2), Arrays.copyOfRange(frame, 2, 9), Arrays.copyOfRange(frame, 9, frame.length));
            assertEquals(text, rig.next());
            assertEquals("{\"b\":2}", rig.next());
            assertNull(rig.next());
        }
    }
}
