/*
 * Single-connection TCP client on the shared Grizzly transport. Starting the transport reports a
 * connection loss to the handler, and tryConnect schedules a connect to HOST:PORT five seconds
 * later on the given executor. The connect callback only updates wasConnected; the Connection used
 * by checkTimeout is whatever setConnection last stored. checkTimeout reads that connection's
 * "ConnectionDescriptor" attribute and either closes an idle connection or requests one ping
 * through onNeedPingConnection. The wasConnected flag is shared by start, connect results and the
 * handler, so each loss report tells whether it followed a successful connection.
 */
package ru.melnonor.idp.connector.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.server.Utils;

/**
 * Default client (pipe) grizzly based single tcp pipe
 *
 */
public abstract class IDPTcpClientConnector extends IDPTcpConnector {

    private static final Logger LOG = Logger.getLogger(IDPTcpClientConnector.class.getName());

    protected final ScheduledThreadPoolExecutor executor;
    private Connection connection = null;
    /**
     * Starts true, so the loss reported at transport start is flagged as coming from a connected
     * state. Each loss report clears it, so later failures report false until a connect completes.
     */
    private boolean wasConnected = true;

    public IDPTcpClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory, boolean outbound, ScheduledThreadPoolExecutor executor) {
        super(handler, id, name, outbound, factory);
        this.executor = executor;
    }

    @Override
    protected void setupTransport() throws IOException {
    }

    @Override
    protected void onTransportStarted() {
        // Capture the old value before clearing it, so the handler learns whether this loss ends a
        // live connection or repeats a failed one.
        boolean wconn = wasConnected;
        wasConnected = false;
        getHandler().onConnectionLost(this, wconn);
    }

    @Override
    public void checkTimeout() {
        // There is nothing to measure while the transport is stopped or before an open connection
        // has been set.
        if (getTransport().isStopped() || null == connection || !connection.isOpen()) {
            return;
        }
        Date now = new Date();
        // Both settings are in seconds and are compared with the descriptor's last activity. With
        // timeout 60 and ping period 30, 45 idle seconds trigger a single ping, and 61 idle
        // seconds close the connection.
        int timeout = (int) getLong("CONNECTION_TIMEOUT");
        int pingPeriod = (int) getLong("PING_PERIOD");
        // The descriptor must be stored under this attribute name; without it cdesc is null and
        // getTs throws a NullPointerException.
        IDPTcpConnectionDescriptor cdesc = (IDPTcpConnectionDescriptor) connection.getAttributes().getAttribute("ConnectionDescriptor");
        long diff = Utils.secondsBetween(cdesc.getTs(), now);
        if (diff > timeout) {
            LOG.log(Level.WARNING, "{0}: force disconnect due to timeout", this);
            connection.close();
        } else {
            // The pingSent flag limits this to one ping per idle stretch; the descriptor's
            // updateTs clears it when activity is recorded.
            if (diff > pingPeriod && !cdesc.isPingSent() && connection.isOpen()) {
                cdesc.setPingSent();
                onNeedPingConnection();
            }
        }
    }

    public void tryConnect() {
        if (getTransport().isStopped()) {
            return;
        }
        if (null != connection && connection.isOpen()) {
            return;
        }
        IDPConnector _this = this;
        // The attempt runs five seconds later on the executor. Each call that passes the checks
        // above schedules its own attempt.
        executor.schedule(() -> {
            getTransport().connect(
                    new InetSocketAddress(getString("HOST"), (int) getLong("PORT")),
                    new CompletionHandler<Connection>() {
                        @Override
                        public void cancelled() {
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            // Same capture-then-clear order as onTransportStarted, so repeated
                            // failures report false.
                            boolean wconn = wasConnected;
                            wasConnected = false;
                            getHandler().onConnectionLost(_this, wconn);
                        }

                        @Override
                        public void completed(Connection result) {
                            // Only the flag changes here; the connection field is left as
                            // setConnection set it.
                            wasConnected = true;
                        }

                        @Override
                        public void updated(Connection result) {
                        }
                    });
        }, 5, TimeUnit.SECONDS);
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * No-op hook called by checkTimeout when a ping is due; subclasses supply the actual ping.
     */
    protected void onNeedPingConnection() {
    }

    public boolean wasConnected() {
        return wasConnected;
    }

    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }
}
