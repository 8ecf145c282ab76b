/*
 * Keeps a fixed table from device type names to the connection channels each type supports.
 * Capability checks are built on that table: two SIM slots, GSM, LAN, Wi-Fi, and having only one
 * channel. defDeviceChannels returns a table entry as it is, or null for an unknown type. Every
 * boolean check goes through getChannels, so an unknown type makes it throw.
 */
package ru.melnonor.bin2.protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static ru.melnonor.bin2.protocol.SessionChannelType.LAN;
import static ru.melnonor.bin2.protocol.SessionChannelType.SIM_1;
import static ru.melnonor.bin2.protocol.SessionChannelType.SIM_2;
import static ru.melnonor.bin2.protocol.SessionChannelType.WIFI;

public class DeviceChannels {
    /**
     * Filled once when the class loads. Keys are matched exactly and case-sensitively, so "k-5m"
     * does not find the "K-5M" entry.
     */
    private static final Map<String, List<SessionChannelType>> DEVICE_CHANNELS = new HashMap<>();

    static {
        DEVICE_CHANNELS.put("K-16-3G", asList(SIM_1, SIM_2, LAN));
        DEVICE_CHANNELS.put("K-16", asList(SIM_1, SIM_2, LAN));
        DEVICE_CHANNELS.put("K-RT3-3G", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-RT3L", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-RT3", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-RT1-3G", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-RT1L", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-RT1", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-1M", singletonList(SIM_1));
        DEVICE_CHANNELS.put("K-9K", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-9M", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-9A", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-9", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-5AA", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-5A", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-5-3G", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-5", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-LAN", singletonList(LAN));
        DEVICE_CHANNELS.put("K-14K", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-14AW", asList(SIM_1, SIM_2, WIFI));
        DEVICE_CHANNELS.put("K-14A", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-14W", asList(SIM_1, SIM_2, WIFI));
        DEVICE_CHANNELS.put("K-14", asList(SIM_1, SIM_2));
        DEVICE_CHANNELS.put("K-10A", singletonList(SIM_1));
        DEVICE_CHANNELS.put("K-10", singletonList(SIM_1));
        DEVICE_CHANNELS.put("K-5M", asList(SIM_1, SIM_2, LAN, WIFI));
    }

    /**
     * Returns the list stored in the table, not a copy, or null when the type has no entry. Unlike
     * the checks below, it does not throw for an unknown type.
     */
    public static List<SessionChannelType> defDeviceChannels(String deviceType) {
        return DEVICE_CHANNELS.get(deviceType);
    }

    /**
     * For example, "K-14W" maps to SIM_1, SIM_2 and WIFI, so this returns true. "K-1M" has only
     * SIM_1, so it returns false.
     */
    public static boolean isTwinSim(String deviceType) {
        List<SessionChannelType> channelTypes = getChannels(deviceType);
        return channelTypes.contains(SIM_1) && channelTypes.contains(SIM_2);
    }

    /**
     * Looks only for SIM_1. "K-LAN" gives false, and every type that lists SIM_2 also lists SIM_1.
     */
    public static boolean isGsm(String deviceType) {
        List<SessionChannelType> channelTypes = getChannels(deviceType);
        return channelTypes.contains(SIM_1);
    }


    public static boolean isLan(String deviceType) {
        List<SessionChannelType> channelTypes = getChannels(deviceType);
        return channelTypes.contains(LAN);
    }

    public static boolean isWiFi(String deviceType) {
        List<SessionChannelType> channelTypes = getChannels(deviceType);
        return channelTypes.contains(WIFI);
    }

    /**
     * "K-LAN" and "K-10" each list one channel, so they give true. "K-5M" lists four channels and
     * gives false.
     */
    public static boolean isSingleConnType(String deviceType) {
        List<SessionChannelType> channelTypes = getChannels(deviceType);
        return channelTypes.size() == 1;
    }

    /**
     * Shared lookup for the checks. It throws IllegalArgumentException for an unknown or null type
     * instead of returning null.
     */
    private static List<SessionChannelType> getChannels(String deviceType) {
        List<SessionChannelType> channelTypes = DEVICE_CHANNELS.get(deviceType);
        if (channelTypes == null) {
            throw new IllegalArgumentException("No channels defined for device of type: " + deviceType);
        }
        return channelTypes;
    }
}
