/*
 * Round-trips EGTS packets through a Grizzly heap buffer. write serializes a packet into a buffer
 * sized by getFullLength. parse reads it back and recomputes the header CRC-8 and data CRC-16 over
 * the same bytes. One test pins both CRC functions to fixed values for the ASCII string 123456789.
 * The others build authentication, teledata and response packets, then compare the parsed fields
 * and raw little-endian bytes at fixed offsets.
 */
package ru.melnonor.libegts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.memory.HeapMemoryManager;
import org.junit.jupiter.api.Test;

import ru.melnonor.libegts.auth.EgtsAuthServiceRecord;
import ru.melnonor.libegts.auth.EgtsDispatcherIdentitySubrecord;
import ru.melnonor.libegts.teledata.EgtsExtPosDataSubrecord;
import ru.melnonor.libegts.teledata.EgtsLiquidLevelSensorSubrecord;
import ru.melnonor.libegts.teledata.EgtsPosDataSubrecord;
import ru.melnonor.libegts.teledata.EgtsTeledataServiceRecord;

class EgtsPacketTest {

    private static final HeapMemoryManager MM = new HeapMemoryManager();

    /** Writes the packet as EgtsMessageFilter.handleWrite does. */
    private static Buffer write(EgtsPacket packet) {
        Buffer buffer = MM.allocate(packet.getFullLength());
        // Multi-byte EGTS fields are little-endian; the raw getInt and getShort checks below also
        // read in this order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        packet.toBuffer(buffer);
        // The buffer was sized by getFullLength, so nothing left over means toBuffer wrote exactly
        // the length the packet reports.
        assertFalse(buffer.hasRemaining());
        // Rewinding to 0 lets parse read from the start; the incomplete-packet check below relies
        // on the position being 0.
        buffer.rewind();
        return buffer;
    }

    /** Parses and checks both CRCs as EgtsMessageFilter and EgtsMessageProcessor do. */
    private static EgtsPacket parse(Buffer buffer) {
        EgtsPacket packet = new EgtsPacket(buffer);
        assertTrue(packet.isPacketReady());
        // A ready packet consumes exactly its full length, leaving the position at its end.
        assertEquals(packet.getFullLength(), buffer.position());
        // The header CRC covers every header byte except the last, which holds the CRC itself; the
        // data CRC covers the frame data that follows the header.
        assertEquals(EgtsUtils.crc8(buffer, packet.getHeaderLength() - 1), (byte) packet.getHeaderCrc());
        assertEquals(EgtsUtils.crc16(buffer, packet.getHeaderLength(), packet.getFrameDataLength()), (short) packet.getDataCrc());
        return packet;
    }

    @Test
    void crcsMatchTheStandardCheckValues() {
        Buffer buffer = MM.wrap("123456789".getBytes(StandardCharsets.US_ASCII));
        // Both run over all nine bytes: crc8 takes a length counted from offset 0, while crc16
        // takes an explicit start offset.
        assertEquals((byte) 0xF7, EgtsUtils.crc8(buffer, 9));
        assertEquals((short) 0x29B1, EgtsUtils.crc16(buffer, 0, 9));
    }

    @Test
    void connectorPacketsParseBackWithValidCrcs() {
        EgtsPacket auth = new EgtsPacket(0, new EgtsAuthServiceRecord(0, new EgtsDispatcherIdentitySubrecord(1, 77)));
        Buffer buffer = write(auth);
        EgtsPacket parsed = parse(buffer);
        assertEquals(1, parsed.getProtocolVersion());
        assertEquals(11, parsed.getHeaderLength());
        assertEquals(1, parsed.getPacketType());
        assertEquals(auth.getFrameDataLength(), parsed.getFrameDataLength());
        // 18 = 11 header bytes + 7 record header bytes, so this is the first subrecord's type
        // byte.
        assertEquals(5, buffer.get(18));        // SRT DISPATCHER_IDENTITY after a 7-byte record header
        // 22 = 18 + 1 SRT + 2 SRL + 1 DT.
        assertEquals(77, buffer.getInt(22));    // DID after DT

        EgtsPosDataSubrecord pos = new EgtsPosDataSubrecord();
        // Adding 3600000 ms to the base that NTM counts from makes the NTM field written at offset
        // 25 equal 3600 seconds.
        pos.setNavigationTime(new Date(1262304000000L + 3600000L));
        pos.setLat(2648563165L);
        pos.setLon(1234567890L);
        pos.setSpeed(180);
        // 300 does not fit in one byte, so its high bit goes into the speed word as DIRH and the
        // low byte stores 44.
        pos.setDirection((short) 300);
        pos.addDigitalInput(2);
        pos.setSource(1);
        pos.setAltitude(-15);
        pos.setFlags(0x19 | 0x80 | 0x4000);
        EgtsTeledataServiceRecord record = new EgtsTeledataServiceRecord(1, pos);
        record.setOid(12345);
        record.addSubrecord(new EgtsLiquidLevelSensorSubrecord(1, 1, (short) 500));
        EgtsExtPosDataSubrecord ext = new EgtsExtPosDataSubrecord();
        ext.setHdop((byte) 12);
        record.addSubrecord(ext);
        // 65535 is the largest identifier, which must parse back unchanged.
        EgtsPacket teledata = new EgtsPacket(65535, record);
        buffer = write(teledata);

        // an incomplete packet is not ready and leaves the position alone
        buffer.limit(teledata.getFullLength() - 1);
        assertFalse(new EgtsPacket(buffer).isPacketReady());
        assertEquals(0, buffer.position());
        // Restoring the limit lets the same bytes be parsed in full below.
        buffer.limit(teledata.getFullLength());

        parsed = parse(buffer);
        assertEquals(65535, parsed.getPacketIdentifier());
        // 65 bytes: 11 header, 11 record header with OID, 3 + 24 POS_DATA, 3 + 7 liquid sensor, 3
        // + 3 EXT_POS_DATA.
        assertEquals(11 + 11 + 3 + 24 + 3 + 7 + 3 + 3, parsed.getHeaderLength() + parsed.getFrameDataLength());
        // 16 = 11 + 2 RL + 2 RN + 1 RFL, where the optional OID sits.
        assertEquals(12345, buffer.getInt(16)); // OID
        // 20 = 16 + 4 OID bytes.
        assertEquals(2, buffer.get(20));        // SST teledata
        // 22 = 11 + 11: the first subrecord header starts right after the record header.
        assertEquals(16, buffer.get(22));       // SRT POS_DATA
        assertEquals(24, buffer.getShort(23));  // SRL with altitude
        assertEquals(3600, buffer.getInt(25));  // NTM since 2010
        // The latitude is above Integer.MAX_VALUE, so it is compared as the int it wraps to.
        assertEquals((int) 2648563165L, buffer.getInt(29));
        // Speed 180 fills the low bits; the two high bits come from the altitude being present and
        // the direction being above 255.
        assertEquals((short) (180 | 0x4000 | 0x8000), buffer.getShort(38)); // speed, ALTS, DIRH
        assertEquals((byte) 44, buffer.get(40)); // 300 - 256
        // addDigitalInput(2) sets bit 2, giving 1 << 2 = 4.
        assertEquals(4, buffer.get(44));        // DIN bit 2
        assertEquals(15, buffer.get(46));       // |altitude|
    }

    @Test
    void responsePacketRoundTrip() {
        // Packet 3 answers packet 65000 with result 138; both must survive parsing and wrapping in
        // EgtsResponsePacket.
        Buffer buffer = write(new EgtsResponsePacket(3, null, 65000, 138));
        EgtsPacket parsed = parse(buffer);
        // Type 0 marks a response, unlike the type 1 of the auth packet above.
        assertEquals(0, parsed.getPacketType());
        assertEquals(3, parsed.getPacketIdentifier());
        EgtsResponsePacket response = new EgtsResponsePacket(parsed);
        assertEquals(65000, response.getResponsePacketId());
        assertEquals(138, response.getProcessingResult());
    }
}
