/*
 * Lists communication channel kinds with their numeric codes, converts a received code byte into a
 * constant, and classifies constants as GSM, LAN or Wi-Fi.
 */
package ru.melnonor.bin2.protocol;

public enum SessionChannelType {
    UNKNOWN     (0x00),
    SIM_1       (0x01),
    SIM_2       (0x02),
    LAN         (0x03),
    WIFI        (0x04),
    CSD         (0x05),
    SMS         (0x06),
    SURGARD     (0x07),
    ALTONIKA    (0x08),
    ADEMCO_685  (0x09),
    SYSTEM      (0x0A),
    WAN         (0x0B),
    LORAWAN     (0x0C),
    SIM_3       (0x0D),
    SIM_4       (0x0E)
    ;

    private final int value;
    private SessionChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps only codes 0x01..0x0A. Codes 0x00 and 0x0B..0x0E (WAN, LORAWAN, SIM_3, SIM_4), and any
     * other byte, yield UNKNOWN, so converting those four constants' getValue() does not return
     * them.
     */
    public static SessionChannelType convertChannelType(byte type) {
        switch (type) {
            case 0x01:
                return SIM_1;
            case 0x02:
                return SIM_2;
            case 0x03:
                return LAN;
            case 0x04:
                return WIFI;
            case 0x05:
                return CSD;
            case 0x06:
                return SMS;
            case 0x07:
                return SURGARD;
            case 0x08:
                return ALTONIKA;
            case 0x09:
                return ADEMCO_685;
            case 0x0A:
                return SYSTEM;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Only SIM_1 and SIM_2 count; SIM_3 and SIM_4 return false.
     */
    public boolean isGsm() {
        return (this == SIM_1) || (this == SIM_2);
    }

    public boolean isLan() {
        return this == LAN;
    }

    public boolean isWiFi() {
        return this == WIFI;
    }
}
