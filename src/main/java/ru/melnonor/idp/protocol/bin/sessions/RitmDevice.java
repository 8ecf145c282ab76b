/*
 * A device known by its IMEI code, holding its sessions by sid and a connection statistic per
 * channel type. addSession runs under a lock: it first drops the device's existing sessions on the
 * same channel and closes their connections through the given ConnectionMap, then updates the
 * channel statistic and creates the new session with the resulting count. DeviceSession.drop calls
 * back into dropSession, so sessions remove themselves by sid. The remaining members hold account
 * data that update and the setters can overwrite.
 */
package ru.melnonor.idp.protocol.bin.sessions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.server.Utils;

public class RitmDevice implements Serializable {

    public static final int NO_CAR_ID = -1;
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.RitmDevice");
    /**
     * Keyed by session sid; the same sid is the key used to look up the session's connection in
     * ConnectionMap.
     */
    private final Map<String, DeviceSession> sessions = new ConcurrentHashMap<>();
    private final Map<SessionChannelType, DeviceChannelStat> channelStats = new ConcurrentHashMap<>();
    private final long imeiCode;
    private final IDPConnector connector;
    private long oid;
    private int canCarId;
    private int accountCode;
    private String firmware;
    private String password;
    /**
     * Serialises the drop, count and insert steps of addSession, so two concurrent adds on one
     * channel cannot both leave a live session behind.
     */
    private final Lock addSessionLock = new ReentrantLock();

    public RitmDevice(IDPConnector connector, long imeiCode, String firmware, long oid, int accountCode, String password, int canCarId) {
        this.connector = connector;
        this.imeiCode = imeiCode;
        this.firmware = firmware;
        this.oid = oid;
        this.accountCode = accountCode;
        this.password = password;
        this.canCarId = canCarId;
    }

    public void update(String firmware, long oid, String password, int accountCode) {
        this.firmware = firmware;
        this.oid = oid;
        this.accountCode = accountCode;
        this.password = password;
    }

    /**
     * The uid becomes the session sid, and the returned session's connection count comes from the
     * channel statistic after incrementing.
     */
    public DeviceSession addSession(String uid, SessionChannelType channelType,
            String ipAddress, ConnectionMap connectionMap) {
        addSessionLock.lock();
        try {
            //сбросим прежние сессии этого канала
            dropSessionsByChannel(channelType, connectionMap);

            DeviceChannelStat stat = channelStats.computeIfAbsent(channelType, k -> new DeviceChannelStat());
            //keep track of each channel first connection ts, if diff is more than a day - reset connCount
            if (Utils.secondsBetween(new Date(), stat.getFirstConnect()) > TimeUnit.DAYS.toSeconds(1)) {
                // A statistic whose first connection is over a day old, such as one started 25
                // hours ago, is replaced with a fresh one, so the count below restarts at 1.
                stat = new DeviceChannelStat();
                channelStats.put(channelType, stat);
            }
            stat.incConnectionCount();

            DeviceSession s = new DeviceSession(this, uid, channelType, ipAddress, stat.getConnectionCount());
            sessions.put(uid, s);

            return s;
        } finally {
            addSessionLock.unlock();
        }

    }

    public long getImeiCode() {
        return imeiCode;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public long getOid() {
        return oid;
    }

    public String getPassword() {
        return password;
    }

    public Map<String, DeviceSession> getSessions() {
        return sessions;
    }

    public Map<SessionChannelType, DeviceChannelStat> getChannelStats() {
        return channelStats;
    }

    void dropSession(String sid) {
        sessions.remove(sid);
    }

    /**
     * Sessions are removed from the map first and their connections closed afterwards; a session
     * without a registered connection is only removed.
     */
    private void dropSessionsByChannel(SessionChannelType channelType, ConnectionMap connectionMap) {
        List<DeviceSession> dropList = new ArrayList<>();
        Iterator<DeviceSession> i = sessions.values().iterator();

        while (i.hasNext()) {
            DeviceSession s = i.next();
            if (s.getChannelType() == channelType) {
                dropList.add(s);
                i.remove();
            }
        }

        for (DeviceSession s : dropList) {
            Connection c = connectionMap.findConnection(s.getSid());
            if (null != c) {
                c.close();
            }
        }

    }

    public void log(String s) {
        logger.log(Level.INFO, s);
    }

    public int getCanCarId() {
        return canCarId;
    }

    public void setCanCarId(int canCarId) {
        this.canCarId = canCarId;
    }

    public IDPConnector getConnector() {
        return connector;
    }

    public int getAccountCode() {
        return accountCode;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public void setAccountCode(int accountCode) {
        this.accountCode = accountCode;
    }

}
