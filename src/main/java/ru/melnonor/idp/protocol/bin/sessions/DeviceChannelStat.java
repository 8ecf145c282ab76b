/*
 * Holds per-channel connection statistics for a device: when its first connection was seen and how
 * many connections came since, with an atomic counter so concurrent increments are not lost.
 */
package ru.melnonor.idp.protocol.bin.sessions;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceChannelStat implements Serializable {

    private final Date firstConnect;
    private AtomicInteger connectionCount;

    public DeviceChannelStat() {
        firstConnect = new Date();
        connectionCount = new AtomicInteger(0);
    }

    public Date getFirstConnect() {
        return firstConnect;
    }

    public int getConnectionCount() {
        return connectionCount.get();
    }

    public void incConnectionCount() {
        connectionCount.incrementAndGet();
    }

}
