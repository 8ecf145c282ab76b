/*
 * Models one EGTS service record: a record number, one service type written as both source and
 * recipient, an optional OID and a list of subrecords. getLength must equal the bytes that
 * toBuffer writes, because EgtsPacket adds it into its frame data length.
 */
package ru.melnonor.libegts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.grizzly.Buffer;

/**
 * A service record: RL (2), RN (2), RFL (1), OID (4, when set), SST (1), RST (1), then subrecords.
 * Source and recipient service are the same.
 */
public class EgtsServiceRecord implements Serializable {

    private final int recordNumber;
    private final int serviceType;
    /**
     * Null means no OID field and a cleared OBFE flag.
     */
    private Integer oid;
    private final List<EgtsSubrecord> subrecords = new ArrayList<EgtsSubrecord>();

    protected EgtsServiceRecord(int recordNumber, int serviceType, EgtsSubrecord subrecord) {
        this.recordNumber = recordNumber;
        this.serviceType = serviceType;
        addSubrecord(subrecord);
    }

    /**
     * Set the OID and add subrecords before the record is passed to EgtsPacket, which fixes the
     * frame length at construction.
     */
    public void setOid(int oid) {
        this.oid = oid;
    }

    public void addSubrecord(EgtsSubrecord subrecord) {
        subrecords.add(subrecord);
    }

    private int getDataLength() {
        int len = 0;
        for (EgtsSubrecord s : subrecords) {
            len += 3 + s.getLength();
        }
        return len;
    }

    int getLength() {
        // Seven fixed bytes, plus four with an OID: one 5-byte subrecord with an OID gives
        // 7+4+8=19.
        return 7 + (oid != null ? 4 : 0) + getDataLength();
    }

    void toBuffer(Buffer buffer) {
        // RL counts only the subrecord bytes, not this header.
        buffer.putShort((short) getDataLength());
        buffer.putShort((short) recordNumber);
        buffer.put((byte) (oid != null ? 0x01 : 0x00)); // RFL: OBFE
        if (oid != null) {
            buffer.putInt(oid);
        }
        buffer.put((byte) serviceType);
        buffer.put((byte) serviceType);
        for (EgtsSubrecord s : subrecords) {
            s.toBuffer(buffer);
        }
    }
}
