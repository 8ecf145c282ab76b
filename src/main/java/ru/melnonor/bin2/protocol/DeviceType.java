/*
 * Holds a device's type name with its mobile and CAN bus flags, all fixed at construction.
 * isContact is simply the opposite of isMobile.
 */
package ru.melnonor.bin2.protocol;

public class DeviceType {
    public static final String MEGA_TYPE = "K-5M";

    private final String type;
    private final boolean mobile;
    private final boolean canBus;

    public DeviceType(String type, boolean mobile, boolean canBus) {
        this.type = type;
        this.mobile = mobile;
        this.canBus = canBus;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isCanBus() {
        return canBus;
    }

    public boolean isContact() {
        return !isMobile();
    }

    public String getType() {
        return type;
    }

    /**
     * Compares ignoring case, so "k-5m" counts here, even though DeviceChannels looks keys up by
     * exact case.
     */
    public boolean isMega() {
        return MEGA_TYPE.equalsIgnoreCase(type);
    }

    @Override
    public String toString() {
        return "DeviceType{" +
                "type='" + type + '\'' +
                ", mobile=" + mobile +
                ", canBus=" + canBus +
                '}';
    }
}
