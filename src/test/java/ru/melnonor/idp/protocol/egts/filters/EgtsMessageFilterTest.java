/*
 * Real EGTS response packets are serialised with libegts and fed to EgtsMessageFilter through a
 * FilterRig. The bytes are cut across reads in two different ways. Each test checks that every
 * packet comes out whole and in order, and that nothing more follows.
 */
package ru.melnonor.idp.protocol.egts.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.memory.HeapMemoryManager;
import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.FilterRig;
import ru.melnonor.idp.protocol.egts.EgtsConnectionDescriptor;
import ru.melnonor.idp.protocol.egts.EgtsPacketDescriptor;
import ru.melnonor.libegts.EgtsResponsePacket;

class EgtsMessageFilterTest {

    /**
     * Serialises one response packet into exactly getFullLength() bytes, little-endian; pid also
     * changes the third constructor argument, so packets built with different pid have different
     * bytes.
     */
    private static byte[] packet(int pid) {
        EgtsResponsePacket p = new EgtsResponsePacket(pid, null, 1000 + pid, 0);
        Buffer b = new HeapMemoryManager().allocate(p.getFullLength());
        b.order(ByteOrder.LITTLE_ENDIAN);
        p.toBuffer(b);
        // flip makes remaining() equal the bytes written, so the array holds the packet and
        // nothing more.
        b.flip();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    /** The bytes EgtsMessageProcessor checks: the packet's full length from the descriptor buffer's first byte. */
    private static FilterRig rig() throws Exception {
        return new FilterRig(new EgtsMessageFilter(null), EgtsConnectionDescriptor::new, m -> {
            EgtsPacketDescriptor d = (EgtsPacketDescriptor) m;
            byte[] bytes = new byte[d.getPacket().getFullLength()];
            // Absolute get(i) reads from index 0 without moving the buffer's position, so whatever
            // the processor reads later is not disturbed.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = d.getBuffer().get(i);
            }
            return bytes;
        });
    }

    @Test
    void packetInTwoReadsIsKeptAndHandedOnWhole() throws Exception {
        byte[] a = packet(1);
        try (FilterRig rig = rig()) {
            // Cutting after 5 bytes leaves the first read shorter than an EGTS transport header,
            // so the filter cannot know the length until the second read.
            rig.send(Arrays.copyOf(a, 5), Arrays.copyOfRange(a, 5, a.length));
            assertArrayEquals(a, (byte[]) rig.next());
            assertNull(rig.next());
        }
    }

    @Test
    void packetsInOneReadAreHandedOnOneByOneAndTheTailKept() throws Exception {
        byte[] a = packet(1), b = packet(2), c = packet(3);
        // First read: all of a, all of b and the first 7 bytes of c, again short of c's header.
        byte[] first = new byte[a.length + b.length + 7];
        System.arraycopy(a, 0, first, 0, a.length);
        System.arraycopy(b, 0, first, a.length, b.length);
        System.arraycopy(c, 0, first, a.length + b.length, 7);
        try (FilterRig rig = rig()) {
            rig.send(first, Arrays.copyOfRange(c, 7, c.length));
            assertArrayEquals(a, (byte[]) rig.next());
            assertArrayEquals(b, (byte[]) rig.next());
            assertArrayEquals(c, (byte[]) rig.next());
            // null after c shows no leftover bytes were turned into an extra packet.
            assertNull(rig.next());
        }
    }
}
