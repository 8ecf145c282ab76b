package ru.melnonor.libegts.teledata;

import java.util.Date;

import org.glassfish.grizzly.Buffer;

import ru.melnonor.libegts.EgtsSubrecord;

/**
 * EGTS_SR_POS_DATA (16): NTM (4, seconds since 2010-01-01 UTC), LAT (4), LONG (4), FLG (1),
 * SPD (2: bits 0-13 speed in 0.1 km/h, bit 14 ALTS, bit 15 DIRH), DIR (1), ODM (3), DIN (1),
 * SRC (1), ALT (3, when FLG bit 7 ALTE is set).
 */
public class EgtsPosDataSubrecord extends EgtsSubrecord {

    public static final int SRT = 16;
    /** 2010-01-01 00:00:00 UTC in seconds since 1970. */
    private static final long EPOCH_2010 = 1262304000L;

    private long navigationTime;
    private long lat;
    private long lon;
    private int flags;
    private int speed;
    private int direction;
    private int odometer;
    private int digitalInputs;
    private int source;
    private int altitude;

    public EgtsPosDataSubrecord() {
        super(SRT);
    }

    public void setNavigationTime(Date date) {
        navigationTime = date.getTime() / 1000 - EPOCH_2010;
    }

    public void setLat(long lat) {
        this.lat = lat;
    }

    public void setLon(long lon) {
        this.lon = lon;
    }

    /**
     * @param flags FLG in bits 0-7; bit 14 is the altitude sign (ALTS)
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * @param speed in 0.1 km/h
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * @param direction degrees 0..359
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public void addDigitalInput(int index) {
        digitalInputs |= 1 << index;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * @param altitude metres; the sign goes into ALTS through the flags
     */
    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    @Override
    public int getLength() {
        return (flags & 0x80) != 0 ? 24 : 21;
    }

    @Override
    protected void writeData(Buffer buffer) {
        buffer.putInt((int) navigationTime);
        buffer.putInt((int) lat);
        buffer.putInt((int) lon);
        buffer.put((byte) flags);
        buffer.putShort((short) ((speed & 0x3FFF) | (flags & 0x4000) | ((direction & 0x100) << 7)));
        buffer.put((byte) direction);
        put3(buffer, odometer);
        buffer.put((byte) digitalInputs);
        buffer.put((byte) source);
        if ((flags & 0x80) != 0) {
            put3(buffer, Math.abs(altitude));
        }
    }
}
