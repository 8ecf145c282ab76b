/*
 * Writes a dispatcher identity subrecord as one type byte followed by a four-byte identifier.
 */
package ru.melnonor.libegts.auth;

import org.glassfish.grizzly.Buffer;

import ru.melnonor.libegts.EgtsSubrecord;

/**
 * EGTS_SR_DISPATCHER_IDENTITY (5): DT (1), DID (4).
 */
public class EgtsDispatcherIdentitySubrecord extends EgtsSubrecord {

    public static final int SRT = 5;

    private final int dispatcherType;
    private final int dispatcherId;

    public EgtsDispatcherIdentitySubrecord(int dispatcherType, int dispatcherId) {
        super(SRT);
        this.dispatcherType = dispatcherType;
        this.dispatcherId = dispatcherId;
    }

    @Override
    public int getLength() {
        // One type byte plus four identifier bytes, matching writeData.
        return 5;
    }

    @Override
    protected void writeData(Buffer buffer) {
        buffer.put((byte) dispatcherType);
        // putInt follows the buffer's byte order, so the identifier is little-endian only when the
        // caller sets that order.
        buffer.putInt(dispatcherId);
    }
}
