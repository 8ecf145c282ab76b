package ru.melnonor.commons;

public class Constants {

    /**
     * How long a command from a peer may wait for the device's answer.
     */
    public static final long IDP_RESPONSE_TIMEOUT_MS = 30000;

    // тип объекта
    public static final int STATIONARY = 0;
    public static final int MOBILE = 1;

    public enum ObjType {
        STATIONARY, MOBILE
    }

    public static class JsonDeviceVersion {

        /**
         * Mobile firmware starts with "V" (e.g. "V-J1.001.001.001"), stationary with "K"; null
         * when the firmware is null or starts otherwise.
         */
        public static ObjType resolveType(String firmware) {
            if (firmware == null) {
                return null;
            }
            if (firmware.startsWith("V")) {
                return ObjType.MOBILE;
            }
            if (firmware.startsWith("K")) {
                return ObjType.STATIONARY;
            }
            return null;
        }
    }
}
