/*
 * Builds a service record of the authentication service type, starting with one dispatcher
 * identity subrecord.
 */
package ru.melnonor.libegts.auth;

import ru.melnonor.libegts.EgtsServiceRecord;

/**
 * Service record of EGTS_AUTH_SERVICE (1).
 */
public class EgtsAuthServiceRecord extends EgtsServiceRecord {

    public static final int EGTS_AUTH_SERVICE = 1;

    public EgtsAuthServiceRecord(int recordNumber, EgtsDispatcherIdentitySubrecord subrecord) {
        super(recordNumber, EGTS_AUTH_SERVICE, subrecord);
    }
}
