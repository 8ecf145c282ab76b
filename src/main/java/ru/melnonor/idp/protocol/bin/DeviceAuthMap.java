/*
 * Caches one password entry per object id, with a timestamp, in a concurrent map. updatePassword
 * creates an entry or refreshes the existing one and returns it, so callers always receive the
 * instance that is stored in the map.
 */
package ru.melnonor.idp.protocol.bin;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.melnonor.idp.server.Utils;

public class DeviceAuthMap {
    /**
     * The value is in seconds: 10 * 60 = 600, the limit used by isPasswordFresh.
     */
    public static int PASSWORD_TIME = 10 * 60; // 10 минут

    /**
     * This is an inner (non-static) class, so each instance is tied to an enclosing DeviceAuthMap.
     */
    public class DeviceAuthInfo {
        public String password;
        public Date ts;

        public DeviceAuthInfo(String password) {
            this.password = password;
            ts = new Date(0);
        }

        public void update(String password) {
            this.password = password;
            ts = new Date(0);
        }

        /**
         * Fresh means fewer than PASSWORD_TIME seconds, as measured by Utils.secondsBetween, lie
         * between now and ts.
         */
        public boolean isPasswordFresh() {
            return Utils.secondsBetween(new Date(), ts) < PASSWORD_TIME;
        }

        /**
         * A null stored password never matches, even when pass is also null.
         */
        public boolean isPasswordMatch(String pass) {
            return null != password && password.equals(pass);
        }

        boolean isPasswordPresent() {
            return password.length() > 1;
        }
    }

    // Словарь OID - DeviceAuthInfo
    private final Map<Integer, DeviceAuthInfo> map = new ConcurrentHashMap<>();

    /**
     * If another thread inserts an entry between get and putIfAbsent, that entry is updated
     * instead, so one shared object per oid survives the race.
     */
    public DeviceAuthInfo updatePassword(int oid, String password) {
        DeviceAuthInfo d = map.get(oid);
        if (null == d) {
            d = new DeviceAuthInfo(password);
            DeviceAuthInfo prev = map.putIfAbsent(oid, d);
            if (null != prev) {
                d = prev;
                d.update(password);
            }
        } else {
            d.update(password);
        }
        return d;
    }

    public DeviceAuthInfo get(int oid) {
        return map.get(oid);
    }

    public void clear() {
        map.clear();
    }
}
