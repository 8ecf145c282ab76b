/*
 * Round-trips a track Record with one parameter through GeoritmCommandFactory JSON. The record
 * sits in a HistoryDTO inside a DeviceHistory PDU, and the test checks that the DTO, the record
 * and its fields come back equal.
 */
package ru.melnonor.dbcontroller.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ru.melnonor.dbcontroller.dto.HistoryDTO;
import ru.melnonor.gr.connector.pdu.DeviceHistory;
import ru.melnonor.gr.connector.pdu.GeoritmCommandFactory;

class RecordJsonTest {

    // A track record and its parameter, sent to the GR peer inside DeviceHistory, come back as a
    // Record with the same values.
    @Test
    void recordSurvivesGrHistoryPdu() throws Exception {
        Record rec = new Record(42L);
        rec.setOwnerID(7);
        rec.setDate(new Date(1700000000000L));
        rec.setType(1);
        rec.setLat(55.75);
        // D1 is set from a byte but read back as an Integer, so the check below compares with
        // Integer.valueOf(2).
        rec.setD1((byte) 2);
        rec.setAn1(512);
        rec.setPacketIdx(3);
        RecordParameter p = new RecordParameter(42L, 17);
        p.put(1234);
        rec.setParameters(Collections.singletonList(p));

        HistoryDTO dto = new HistoryDTO(7, 860000000000001L, 7);
        dto.getRecords().add(rec);
        DeviceHistory pdu = new DeviceHistory("idp", 1, 0);
        pdu.getPayload().add(dto);

        // The cast to DeviceHistory holds only if the JSON keeps the concrete PDU class.
        DeviceHistory back = (DeviceHistory) GeoritmCommandFactory.deserialize(GeoritmCommandFactory.serialize(pdu));

        assertEquals(dto, back.getPayload().get(0));
        Record r = back.getPayload().get(0).getRecords().get(0);
        assertEquals(rec, r);
        assertEquals(Integer.valueOf(2), r.getD1());
        assertEquals(Integer.valueOf(512), r.getAn1());
        assertEquals(55.75, r.getLat());
        // 1700000000000 ms must survive to the millisecond.
        assertEquals(rec.getDate(), r.getDate());
        assertEquals(3, r.getPacketIdx().intValue());
        // Checks the element's type first, so the get() below reads a RecordParameter value.
        assertTrue(r.getRecordParameters().get(0) instanceof RecordParameter);
        assertEquals(Integer.valueOf(1234), r.getRecordParameters().get(0).get());
    }
}
