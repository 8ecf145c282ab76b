/*
 * Decodes two status bytes from an Altonika receiver into named boolean flags, one flag per tested
 * bit, and exposes them through getters. The first int supplies the A flags and the second the B
 * flags, and bits 0 and 4 of both are never read. The no-argument constructor gives all flags
 * false, which the processor uses as the prior state for a device it has not seen yet.
 */
package ru.melnonor.idp.protocol.altonika;

public class AltonikaInfoBytes {
    // A parser flags
    private final int BIT_1 = 0x02;
    private final int BIT_2 = 0x04;
    private final int BIT_3 = 0x08;
    private final int BIT_5 = 0x20;
    private final int BIT_6 = 0x40;
    private final int BIT_7 = 0x80;
    private boolean perimeter = false;
    private boolean volume = false;
    private boolean fire = false;
    private boolean policeCall = false;
    private boolean door = false;
    private boolean alarm = false;
    // B parser flags
    private boolean batteryLow = false;
    private boolean disarm = false;
    private boolean arm = false;
    private boolean alarm220 = false;
    private boolean inputWait = false;

    public AltonikaInfoBytes() {
    }

    /**
     * Each flag is true when its mask bit is set, whatever the other bits are; a sign-extended
     * byte such as (byte) 0x86 still sets perimeter, volume and alarm.
     */
    public AltonikaInfoBytes(final int flagsA, final int flagsB) {
        this.perimeter = (BIT_1 == (flagsA & BIT_1));
        this.volume = (BIT_2 == (flagsA & BIT_2));
        this.fire = (BIT_3 == (flagsA & BIT_3));
        this.policeCall = (BIT_5 == (flagsA & BIT_5));
        this.door = (BIT_6 == (flagsA & BIT_6));
        this.alarm = (BIT_7 == (flagsA & BIT_7));
        this.batteryLow = (BIT_1 == (flagsB & BIT_1));
        this.disarm = (BIT_2 == (flagsB & BIT_2));
        this.arm = (BIT_3 == (flagsB & BIT_3));
        this.alarm220 = (BIT_5 == (flagsB & BIT_5));
        this.inputWait = (BIT_6 == (flagsB & BIT_6));
    }

    public boolean isPerimeter() {
        return perimeter;
    }

    public boolean isVolume() {
        return volume;
    }

    public boolean isFire() {
        return fire;
    }

    public boolean isPoliceCall() {
        return policeCall;
    }

    public boolean isDoor() {
        return door;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public boolean isDisarm() {
        return disarm;
    }

    public boolean isArm() {
        return arm;
    }

    public boolean isAlarm220() {
        return alarm220;
    }

    public boolean isInputWait() {
        return inputWait;
    }
}
