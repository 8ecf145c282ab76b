/*
 * One connection session of a device on a channel, identified by its sid, which alone decides
 * equality and hash code. Besides session data it tracks shell connections by a byte address and
 * keeps a pool of free shell addresses: -2 is the exclusive address and -16 to -7 are ten shared
 * ones. A shell first takes an address with lockShellAddress, is registered with addShell, and
 * later gives it back with unlockShellAddress; the periodic sweep checkShells closes shells that
 * stayed idle too long.
 */
package ru.melnonor.idp.protocol.bin.sessions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.protocol.RemoteCommand;
import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.ShellContext;
import ru.melnonor.idp.server.Utils;

public class DeviceSession implements Serializable {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.DeviceSession");
    private boolean exclusive = false;
    private final RitmDevice device;
    private final String sid;
    private final SessionChannelType channelType;
    private final String ipAddress;
    private final Date connectedAt;
    private final int connectionCount;
    /**
     * A concurrent map, so the shell connections can be iterated for broadcasts and sweeps while
     * shells are added or removed.
     */
    private final Map<Byte, Connection> shells = new ConcurrentHashMap<>();
    /**
     * A plain HashSet, so every access goes through synchronized blocks on the set itself.
     */
    private final Set<Byte> availShellIds = new HashSet<>();
    private boolean authorized;
    private boolean original;

    public DeviceSession(RitmDevice device, String sid,
            SessionChannelType channelType, String ipAddress, int connectionCount) {
        this.device = device;
        this.sid = sid;
        this.channelType = channelType;
        this.ipAddress = ipAddress;
        this.connectionCount = connectionCount;
        connectedAt = new Date();
        availShellIds.add((byte) -2);
        for (byte i = -16; i <= -7; i++) {
            availShellIds.add(i);
        }
    }

    public RitmDevice getDevice() {
        return device;
    }

    public String getSid() {
        return sid;
    }

    public SessionChannelType getChannelType() {
        return channelType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Date getConnectedAt() {
        return connectedAt;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public static String genSid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Removes this session from its device by sid; the connections held here are not closed by
     * this call.
     */
    public void drop() {
        device.dropSession(sid);
    }

    public void addShell(byte address, Connection connection) {
        shells.put(address, connection);
    }

    /**
     * The address is taken from the connection's ShellContext attribute, so the shell must carry
     * one.
     */
    public void dropShell(Connection connection) {
        ShellContext sc = (ShellContext) connection
                .getAttributes().getAttribute("ShellContext");
        shells.remove(sc.getAddress());
    }

    /**
     * Each entry is removed before its connection is closed, and the closing clear() also removes
     * entries added meanwhile.
     */
    public void dropShells() {
        Iterator<Connection> i = shells.values().iterator();

        while (i.hasNext()) {
            Connection c = i.next();
            i.remove();
            if (c.isOpen()) {
                c.close();
            }

        }

        shells.clear();
    }

    /**
     * Shells are only gathered while iterating and closed afterwards; entries stay in the map
     * here. A shell is dropped when the age of its descriptor timestamp from Utils.secondsBetween
     * exceeds connTimeout.
     */
    public void checkShells(int connTimeout) {
        Date date = new Date();
        List<Connection> dropList = new ArrayList<>();
        Iterator<Connection> i = shells.values().iterator();

        while (i.hasNext()) {
            Connection c = i.next();
            BinConnectionDescriptor cd = (BinConnectionDescriptor) c
                    .getAttributes().getAttribute("ConnectionDescriptor");
            if (null == cd) {
                continue;
            }
            if (Utils.secondsBetween(date, cd.getTs()) > connTimeout) {
                logger.log(Level.INFO, "SHELL DISCONNECT BY TIMEOUT: {0}", c.getPeerAddress().toString());
                dropList.add(c);
            }
        }

        for (Connection c : dropList) {
            c.close();
        }
    }

    public int getShellCount() {
        return shells.size();
    }

    /**
     * Closed shells are skipped silently and stay registered.
     */
    public void broadcastToShells(RemoteCommand rc) {
        Iterator<Connection> i = shells.values().iterator();

        while (i.hasNext()) {
            Connection c = i.next();
            if (c.isOpen()) {
                c.write(rc);
            }

        }

    }

    /**
     * Returns false when no shell holds this address or its connection is closed, so the caller
     * can tell the command was not sent.
     */
    public boolean sendToShell(byte shellAddress, RemoteCommand remoteCommand) {
        Connection c = shells.get(shellAddress);
        if (null == c || !c.isOpen()) {
            return false;
        }

        c.write(remoteCommand);
        return true;
    }

    /**
     * An exclusive request only ever gets -2 and sets the exclusive flag; a shared request takes
     * any other free address in the set's iteration order, with no fixed ordering. Both return
     * null when nothing fitting is left, and a shared address can still be taken while -2 is held.
     */
    public Byte lockShellAddress(boolean exclusive) {
        synchronized (availShellIds) {
            if (exclusive) {
                if (true == availShellIds.remove((byte) -2)) {
                    this.exclusive = true;
                    return (byte) -2;
                } else {
                    return null;
                }

            }

            Iterator<Byte> i = availShellIds.iterator();
            while (i.hasNext()) {
                byte addr = i.next();
                if (addr != -2) {
                    // Removing while iterating is fine only because the method returns right
                    // after.
                    availShellIds.remove(addr);
                    return addr;
                }

            }

            return null;
        }

    }

    /**
     * Returning -2 clears the exclusive flag; returning an address twice leaves a single copy
     * since the pool is a set.
     */
    public void unlockShellAddress(byte address) {
        synchronized (availShellIds) {
            if (-2 == address) {
                exclusive = false;
            }

            availShellIds.add(address);
        }

    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public boolean isAuthorized() {
        return this.authorized;
    }

    public boolean isOriginal() {
        return this.original;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only the sid feeds the hash, so it agrees with equals; a null sid gives 97 * 3 + 0 =
        // 291.
        hash = 97 * hash + Objects.hashCode(this.sid);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceSession other = (DeviceSession) obj;
        if (!Objects.equals(this.sid, other.sid)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DeviceSession{" + "device=" + device + ", sid=" + sid + ", ipAddress=" + ipAddress + ", connectedAt=" + connectedAt + '}';
    }
}
