/*
 * Pooled TCP client. Each transport start closes any previous pool, builds a SingleEndpointPool
 * for HOST:PORT, and takes one long-held "base" connection. trySendBase writes on that base
 * connection. trySend borrows a pooled connection for each message, and doSend's write callback
 * returns it to the pool on success, or detaches it on cancel or failure; a failure also stops the
 * whole connector. When no base connection can be obtained, the loss is reported to the handler
 * ten seconds later, with wasConnected telling whether a connection had existed. stop shuts the
 * transport down through the parent, then closes the pool and the base connection.
 */
package ru.melnonor.idp.connector.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.GrizzlyFuture;
import org.glassfish.grizzly.connectionpool.SingleEndpointPool;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;

/**
 * Default grizzly based pooled tcp client (pipe)
 *
 */
public abstract class IDPTcpClientPooledConnector extends IDPTcpConnector {

    private static final Logger LOG = Logger.getLogger(IDPTcpClientPooledConnector.class.getName());

    private final ScheduledThreadPoolExecutor executor;
    // base & pooled fields
    private boolean wasConnected = true;
    private SingleEndpointPool pool = null;
    private Connection baseConnection = null;

    public IDPTcpClientPooledConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory, boolean outbound, ScheduledThreadPoolExecutor executor) {
        super(handler, id, name, outbound, factory);
        this.executor = executor;
    }

    @Override
    protected void setupTransport() throws IOException {
    }

    @Override
    protected void onTransportStarted() {
        // Cleared before rebuilding, so if the first take below fails, the delayed loss report
        // says the connector was not connected.
        wasConnected = false;
        // A restart replaces the pool, and the old one is closed first so its connections do not
        // stay open alongside the new pool.
        if (pool != null) {
            pool.close();
        }
        pool = SingleEndpointPool
                .builder(SocketAddress.class)
                .corePoolSize(16)
                .keepAliveTimeout(10, TimeUnit.MINUTES)
                .keepAliveCheckInterval(1, TimeUnit.MINUTES)
                .connectorHandler(getTransport())
                .endpointAddress(new InetSocketAddress(getString("HOST"), (int) getLong("PORT")))
                .build();
        // Runs inline, so start can block for up to 30 seconds inside takeConnection.
        tryConnect();
    }

    @Override
    public void checkTimeout() {
    }

    public void tryConnect() {
        if (getTransport().isStopped()) {
            return;
        }
        IDPConnector _this = this;
        // The old base connection is detached from the pool before it is closed, so the pool stops
        // tracking it.
        if (baseConnection != null && pool != null) {
            pool.detach(baseConnection);
            baseConnection.close();
        }
        // Blocks for up to 30 seconds and yields null on interruption, failure or timeout.
        baseConnection = takeConnection();
        if (baseConnection != null) {
            wasConnected = true;
        }
        // no connection obtained: report the loss after a delay
        if (baseConnection == null) {
            // The lambda reads wasConnected when it runs, ten seconds later, not when it is
            // scheduled.
            executor.schedule(() -> {
                boolean wconn = wasConnected;
                wasConnected = false;
                getHandler().onConnectionLost(_this, wconn);
            }, 10, TimeUnit.SECONDS);
        }
    }

    private Connection takeConnection() {
        Connection c = null;
        GrizzlyFuture<Connection> f = null;
        try {
            // take returns a future, and get waits at most 30 seconds for a pooled connection.
            f = pool.take();            
            c = f.get(30, TimeUnit.SECONDS);
            LOG.log(Level.FINE, "{0}: connection obtained. Pool stat: {1}", new Object[]{this, getPoolStat()});
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            // On any failure the pending take is cancelled without interrupting it, and c stays
            // null.
            LOG.log(Level.WARNING, "{0}: can not connect {1}", new Object[]{this, ex.getMessage()});            
            if (f != null) {
                f.cancel(false);
            }
        }
        return c;
    }

    public Connection getBaseConnection() {
        return baseConnection;
    }

    public void setBaseConnection(Connection baseConnection) {
        this.baseConnection = baseConnection;
    }

    public void trySendBase(Object msg) {
        // Copied to a local so the open check and the write use the same connection, even if
        // baseConnection is replaced meanwhile.
        Connection c = baseConnection;
        if (c == null || !c.isOpen()) {
            throw new IllegalStateException("base connection is closed. disconnected");
        }
        doSend(c, msg);
    }

    public void trySend(Object msg) {
        // Each call borrows its own pooled connection; it is given back only in doSend's completed
        // callback.
        Connection c = takeConnection();
        if (c == null || !c.isOpen()) {
            throw new IllegalStateException("can not take connection. disconnected");
        }
        doSend(c, msg);
    }

    public void doSend(Connection c, Object msg) {
        // The write is asynchronous, and the callback decides what happens to the connection
        // afterwards.
        c.write(msg, new CompletionHandler<Object>() {
            @Override
            public void cancelled() {
                LOG.log(Level.WARNING, "{0}: sending cancelled", this);
                // A cancelled write only removes the connection from the pool; the connector keeps
                // running.
                pool.detach(c);
            }

            @Override
            public void failed(Throwable throwable) {
                LOG.log(Level.WARNING, "{0}: sending failed", this);
                // A failed write removes the connection and stops the connector, which closes the
                // pool and the base connection too.
                pool.detach(c);
                try {
                    stop();
                } catch (IDPConnectorException ex) {
                    Logger.getLogger(IDPTcpClientPooledConnector.class.getName()).log(Level.SEVERE, "can not stop connector", ex);
                }
            }

            @Override
            public void completed(Object result) {
                // The base connection came from the pool as well but is never released, so it
                // stays held by this connector; only borrowed connections go back.
                if (c != baseConnection) {
                    pool.release(c);
                }
            }

            @Override
            public void updated(Object result) {
            }
        });
    }

    public SingleEndpointPool getPool(){
        return pool;
    }
    
    public String getPoolStat(){
        // Used in log messages; it reports size, open and ready counts, or a fixed message when no
        // pool exists.
        return pool !=null ? "Pool info. Pool size: " + pool.size() + ". O/C: " + pool.getOpenConnectionsCount() + ". R/C: " + pool.getReadyConnectionsCount() : " Pool is closed.";
    }

    protected void onNeedPingConnection() {
    }

    public boolean wasConnected() {
        return wasConnected;
    }

    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    @Override
    public void stop() throws IDPConnectorException {
        // super.stop returns early when the connector is not started, but the pool and base
        // connection are closed either way. The pool field keeps the closed pool until the next
        // start replaces it.
        super.stop();
        if (pool != null) {
            pool.close();
        }
        if (baseConnection != null) {
            baseConnection.close();
        }
    }
}
