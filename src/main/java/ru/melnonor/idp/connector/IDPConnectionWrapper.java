/*
 * Bundles a Grizzly connection with the device IMEI, session id and firmware string it belongs to,
 * all fixed at construction; connectors return these from collectConnectionsByImei.
 */
package ru.melnonor.idp.connector;

import org.glassfish.grizzly.Connection;

public class IDPConnectionWrapper {
    private final Connection connection;
    private final long imei;
    private final String sessionId;
    private final String firmware;

    public IDPConnectionWrapper(Connection connection, long imei, String sessionId, String firmware) {
        this.connection = connection;
        this.imei = imei;
        this.sessionId = sessionId;
        this.firmware = firmware;
    }

    public Connection getConnection() {
        return connection;
    }

    public long getImei() {
        return imei;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getFirmware() {
        return firmware;
    }
}
