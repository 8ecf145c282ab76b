/*
 * Builds the extended position subrecord of the teledata service. Each setter marks one optional
 * value as present. getLength() adds the byte count of each present value to the flag byte, and
 * writeData() writes the flag byte and then the present values in a fixed order. Both methods make
 * the same null checks, so the length reported matches the bytes written.
 */
package ru.melnonor.libegts.teledata;

import org.glassfish.grizzly.Buffer;

import ru.melnonor.libegts.EgtsSubrecord;

/**
 * EGTS_SR_EXT_POS_DATA (17): flags (1: VFE, HFE, PFE, SFE), then VDOP (2), HDOP (2), PDOP (2),
 * SAT (1) and NS (2), each only when set.
 */
public class EgtsExtPosDataSubrecord extends EgtsSubrecord {

    public static final int SRT = 17;

    private Integer vdop;
    private Integer hdop;
    private Integer pdop;
    private Integer satellites;

    public EgtsExtPosDataSubrecord() {
        super(SRT);
    }

    public void setSattelites(int satellites) {
        this.satellites = satellites;
    }

    public void setHdop(int hdop) {
        this.hdop = hdop;
    }

    public void setVdop(int vdop) {
        this.vdop = vdop;
    }

    public void setPdop(int pdop) {
        this.pdop = pdop;
    }

    /**
     * @return SRD length: 1 when no field is set
     */
    @Override
    public int getLength() {
        // Satellites count as 3 bytes because SAT (1) is always followed by NS (2); e.g. hdop and
        // satellites set gives 1 + 2 + 3 = 6.
        return 1 + (vdop != null ? 2 : 0) + (hdop != null ? 2 : 0) + (pdop != null ? 2 : 0) + (satellites != null ? 3 : 0);
    }

    @Override
    protected void writeData(Buffer buffer) {
        // Bits 1, 2, 4 and 8 give VFE, HFE, PFE and SFE; with only hdop and satellites set the
        // byte is 0x0A.
        buffer.put((byte) ((vdop != null ? 1 : 0) | (hdop != null ? 2 : 0) | (pdop != null ? 4 : 0) | (satellites != null ? 8 : 0)));
        if (vdop != null) {
            // The short cast writes only the low 16 bits of each value.
            buffer.putShort((short) (int) vdop);
        }
        if (hdop != null) {
            buffer.putShort((short) (int) hdop);
        }
        if (pdop != null) {
            buffer.putShort((short) (int) pdop);
        }
        if (satellites != null) {
            buffer.put((byte) (int) satellites);
            buffer.putShort((short) 0); // NS: not known
        }
    }
}
