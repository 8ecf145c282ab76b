/*
 * Classifies a device as MOBILE or STATIONARY from its firmware string, for example "V2" gives
 * MOBILE and null gives STATIONARY.
 */
package ru.melnonor.obj;

import ru.melnonor.commons.Constants;

public class TypeResolver {

    public static int resolve(String firmware) {
        int type = Constants.STATIONARY;
        if (firmware != null && (firmware.startsWith("V") || Constants.JsonDeviceVersion.resolveType(firmware) == Constants.ObjType.MOBILE)) {
            type = Constants.MOBILE;
        }
        return type;
    }
}
