/*
 * Builds a read response holding indexed command 2004 with two raw zone structures and parses it
 * through the command templates. Each parsed structure is mapped onto an SttZones bean, and the
 * test checks that filtering by partition 2 keeps only the zone whose area is 2.
 */
package ru.melnonor.bin2.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.bin2.responses.ReadResponseV1;
import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;

public class CommandTemplatesTest {

    @Test
    public void sttZonesReplyParsesIntoZonesOfPartition() throws Exception {
        // two 9-byte structures: number, zone, area, state, info, type
        ReadResponseV1 r = new ReadResponseV1(null, (short) 1, (byte) 2);
        // Little-endian: in the first structure 01 00 is number 1, 05 00 zone 5, 02 area 2, 03
        // state 3, 02 01 info 258, 04 type 4; the second structure has area 00.
        r.addIndexedCommand((short) 2004, (short) 0, ByteBuffer.wrap(Utils.hexToBytes(
                "010005000203020104" + "020006000100000001")).order(ByteOrder.LITTLE_ENDIAN));
        List<ParsedCommand> parsed = CommandTemplates.parseCommands(r);
        List<SttZones> zones = new ArrayList<>();
        for (ParsedStructure s : parsed.get(0).getStructures()) {
            SttZones z = new SttZones();
            // The casts follow the field widths: 2-byte fields come back as Short and 1-byte
            // fields as Byte; any other type makes the cast throw ClassCastException.
            z.setNumber((Short) s.get("number"));
            z.setZone((Short) s.get("zone"));
            z.setArea((Byte) s.get("area"));
            z.setState((Byte) s.get("state"));
            z.setInfo((Short) s.get("info"));
            z.setType((Byte) s.get("type"));
            zones.add(z);
        }
        SttPartitions p = new SttPartitions();
        p.setNum(2);
        // Only the first structure has area 2; the second has area 0, so one zone remains.
        List<SttZones> inArea2 = p.filterZonesByPartitionNum(zones);
        assertEquals(1, inArea2.size());
        assertEquals("SttZones{number=1, zone=5, area=2, state=3, info=258, type=4}", inArea2.get(0).toString());
    }
}
