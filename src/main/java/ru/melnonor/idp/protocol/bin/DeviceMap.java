/*
 * Keeps a registry of RitmDevice objects in a concurrent map keyed by IMEI. addDevice creates an
 * entry or updates one in place. Devices can be looked up by IMEI or by oid, and the class
 * provides views of all keys and of the keys whose device has at least one session.
 */
package ru.melnonor.idp.protocol.bin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.protocol.bin.sessions.RitmDevice;

public class DeviceMap {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.DeviceMap");

    private final Map<Long, RitmDevice> map = new ConcurrentHashMap<>();

    public RitmDevice addDevice(
            IDPConnector connector, long imei, String firmware,
            long oid, int accountCode, String password, int canCarId) {
        // A new RitmDevice is built on every call. If the IMEI is already present, the old object
        // is kept and only its firmware, oid, password and account code are updated. Existing
        // references stay valid, and the old connector and canCarId are kept.
        return map.merge(imei, new RitmDevice(
                        connector, imei, firmware, oid, accountCode, password, canCarId),
                (oldRd, newRd) -> {
                    oldRd.update(
                            newRd.getFirmware(), newRd.getOid(),
                            newRd.getPassword(), newRd.getAccountCode());
                    return oldRd;
                });
    }


    public void removeDevice(long imei) {
        map.remove(imei);
    }

    public RitmDevice findDevice(long imei) {
        return map.get(imei);
    }

    /**
     * A non-null imei is looked up directly. A null imei falls back to a scan by oid; for example,
     * find(null, 5) returns the first device whose oid is 5.
     */
    public RitmDevice find(Long imei, int code) {
        RitmDevice rd;
        if (imei != null) {
            rd = findDevice(imei);
        } else {
            rd = findByCode(code);
        }
        return rd;
    }

    /**
     * Linear scan that returns null when nothing matches. ConcurrentHashMap iteration order is
     * unspecified, so when several devices share an oid, any one of them may be returned.
     */
    public RitmDevice findByCode(int code) {
        RitmDevice rd = null;
        for (RitmDevice val : map.values()) {
            if (val.getOid() == code) {
                rd = val;
                break;
            }
        }
        return rd;
    }


    public RitmDevice getByImei(long imei) {
        return map.get(imei);
    }

    /**
     * A live view of the map: later additions and removals show through it.
     */
    public Collection<RitmDevice> list() {
        return map.values();
    }

    /**
     * Read-only, but still live: keys added or removed later appear in it.
     */
    public Set<Long> keys() {
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Builds a snapshot set of the IMEIs whose device currently has a non-empty session map.
     */
    public Set<Long> keysOnLine() {
        return map.entrySet().stream()
                .filter(e -> !e.getValue().getSessions().isEmpty())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

}
