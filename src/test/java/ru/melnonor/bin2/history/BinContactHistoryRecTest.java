/*
 * Feeds an RLE-compressed history packet through the decoder, Protocol.rotate and the contact
 * history record parser, then checks the id, the timestamp and the ACID text produced.
 */
package ru.melnonor.bin2.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.bin2.protocol.RLEDecoder;
import ru.melnonor.bin2.protocol.Utils;

public class BinContactHistoryRecTest {

    @Test
    public void rleHistoryPacketDecodesToAcid() throws Exception {
        // RLE: id 1 as 01x01 + 03x00, then 14 literal bytes: BCD 17.03.24 10:20:30, account 0x1234,
        // type 18, alarm E123, partition 05, zone 125 with check digit B
        ByteBuffer rle = ByteBuffer.wrap(Utils.hexToBytes("01010300F2" + "170324102030" + "3412" + "18" + "2311" + "05" + "5B12"));
        // Decoding expands the runs, so 01x01 + 03x00 becomes 01 00 00 00 ahead of the 14 literal
        // bytes, 18 bytes in all.
        ByteBuffer history = Protocol.rotate(new RLEDecoder(rle).decode(), (short) 1);
        BinContactHistoryRec rec = new BinContactHistoryRec();
        rec.parse(history);
        assertEquals(1, rec.id);
        // The BCD bytes 17 03 24 10 20 30 correspond to makeDate(24, 3, 17, 10, 20, 30), so the
        // first three values are passed in reverse order.
        assertEquals(Protocol.makeDate(24, 3, 17, 10, 20, 30), rec.date);
        assertEquals("123418112305125B", rec.toAcid(true));
        assertTrue(rec.isValid());
    }
}
