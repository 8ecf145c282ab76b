/*
 * Base for EGTS subrecords: each subclass gives its type code, data length and data writer, and
 * toBuffer writes the data after a 3-byte header.
 */
package ru.melnonor.libegts;

import java.io.Serializable;

import org.glassfish.grizzly.Buffer;

/**
 * A service-record subrecord: SRT (1), SRL (2), SRD (SRL bytes).
 */
public abstract class EgtsSubrecord implements Serializable {

    private final int type;

    protected EgtsSubrecord(int type) {
        this.type = type;
    }

    /**
     * @return SRD length in bytes
     */
    public abstract int getLength();

    protected abstract void writeData(Buffer buffer);

    /**
     * Writes the low three bytes, lowest first: 0x0A0B0C gives 0C 0B 0A.
     */
    protected static void put3(Buffer buffer, int value) {
        buffer.put((byte) value);
        buffer.put((byte) (value >> 8));
        buffer.put((byte) (value >> 16));
    }

    void toBuffer(Buffer buffer) {
        buffer.put((byte) type);
        // getLength must match what writeData puts.
        buffer.putShort((short) getLength());
        writeData(buffer);
    }
}
