/*
 * Writes a fixed 7-byte liquid level subrecord: a flag byte holding the sensor number, a 2-byte
 * module address and the 16-bit reading widened to 4 bytes.
 */
package ru.melnonor.libegts.teledata;

import org.glassfish.grizzly.Buffer;

import ru.melnonor.libegts.EgtsSubrecord;

/**
 * EGTS_SR_LIQUID_LEVEL_SENSOR (27): flags (1: LLSN in bits 0-2, raw data flag and units 0),
 * MADDR (2), LLSD (4).
 */
public class EgtsLiquidLevelSensorSubrecord extends EgtsSubrecord {

    public static final int SRT = 27;

    private final int moduleAddr;
    private final int sensorNo;
    private final int value;

    public EgtsLiquidLevelSensorSubrecord(int moduleAddr, int sensorNo, Short value) {
        super(SRT);
        this.moduleAddr = moduleAddr;
        this.sensorNo = sensorNo;
        // The mask keeps the reading unsigned, so a Short of -1 is written as 65535. A null value
        // throws NullPointerException on unboxing.
        this.value = value & 0xFFFF;
    }

    @Override
    public int getLength() {
        // 1 + 2 + 4, matching writeData.
        return 7;
    }

    @Override
    protected void writeData(Buffer buffer) {
        // Only bits 0-2 carry the sensor number, so 9 is written as 1; the other flag bits stay 0.
        buffer.put((byte) (sensorNo & 0x07));
        buffer.putShort((short) moduleAddr);
        buffer.putInt(value);
    }
}
