/*
 * Checks the byte frames that the version 1 server command factory compiles, comparing them as hex
 * strings.
 */
package ru.melnonor.bin2.commands.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.protocol.Utils;

public class ServerCommandFactoryV1Test {

    /**
     * Reads all remaining bytes, which advances the buffer's position.
     */
    private static String hex(ByteBuffer bb) {
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return Utils.bytesToHex(b);
    }

    @Test
    public void sttZonesQueryCompilesToFrameWithModbusCrc() {
        // preamble, v1, length 18, src FD, dst FF, packet 1, read, 1 item (2004, 0), CRC-16 E840
        assertEquals("808080011200FDFF01000101D407000040E8", hex(new ServerCommandFactoryV1().querySttZones().compile()));
    }

    @Test
    public void arbitraryHexIsSentAsExactlyThoseBytes() {
        // The input mixes cases and the expected output is upper case, so the hex is parsed
        // case-insensitively and printed in upper case.
        assertEquals("0A0BFF00", hex(new ServerCommandFactoryV1().arbitrary("0A0bFF00").compile()));
    }
}
