/*
 * Wraps one position subrecord, with the caller's record number, in a service record of the
 * teledata service.
 */
package ru.melnonor.libegts.teledata;

import ru.melnonor.libegts.EgtsServiceRecord;

/**
 * Service record of EGTS_TELEDATA_SERVICE (2).
 */
public class EgtsTeledataServiceRecord extends EgtsServiceRecord {

    public static final int EGTS_TELEDATA_SERVICE = 2;

    public EgtsTeledataServiceRecord(int recordNumber, EgtsPosDataSubrecord subrecord) {
        super(recordNumber, EGTS_TELEDATA_SERVICE, subrecord);
    }
}
