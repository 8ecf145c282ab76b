/*
 * Manages outgoing TCP connections to a shell host over a Grizzly transport. A one-shot timer
 * builds and starts the transport ten seconds after startup, so connections can be opened only
 * once it has fired. connect tags each connection with a random UUID and stores it in a static
 * map, and sendMessage and closeConnection look connections up by that UUID. Incoming bytes arrive
 * through ShellClientFilter and leave as a CDI event carrying the UUID and the payload. On
 * shutdown every stored connection is closed and the transport is stopped.
 */
package ru.melnonor.idp.shell;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.enterprise.event.Event;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.server.shell.ShellClientBeanLocal;
import ru.melnonor.idp.server.shell.cdi.ShellResponseEvent;

/**
 * The READ lock lets all methods run concurrently, so the shared map is a ConcurrentHashMap.
 */
@Startup
@Lock(LockType.READ)
@Singleton(name = "ShellClientBean")
@Local(ShellClientBeanLocal.class)
public class ShellClientBean implements ShellClientBeanLocal {

    private static final Logger log = Logger.getLogger(ShellClientBean.class.getName());

    /**
     * Maps each connection UUID to its connection. Entries are removed on close, on a failed
     * write, and when a lookup finds the connection closed.
     */
    private static final Map<String, Connection> connectionsMap = new ConcurrentHashMap<>();

    @Resource
    private TimerService timerService;

    @Resource
    private ManagedThreadFactory threadFactory;

    @EJB
    private IDPConfig config;

    @Inject
    @ShellResponseEvent
    private Event<Map<String, Object>> shellResponseEvent;

    private TCPNIOTransport shellClientTransport;

    @Override
    public String connect() throws InterruptedException, ExecutionException {
        // Host and port are read from configuration on every call, so changed values apply to the
        // next connection.
        Future<Connection> future = shellClientTransport.connect(
                config.getString("ru.melnonor.idp.shell.host"),
                config.getInteger("ru.melnonor.idp.shell.port")
        );

        final String connectionId = UUID.randomUUID().toString();
        // Blocks the caller until the TCP connect completes, and a connect failure surfaces as
        // ExecutionException.
        final Connection connection = future.get(); // blocking
        // The UUID is stored on the connection itself so that ShellClientFilter can tell which
        // logical connection incoming bytes belong to.
        connection.getAttributes().setAttribute("con_uuid", connectionId);
        connectionsMap.put(connectionId, connection);

        log.info("Successfully connected, connection uuid = " + connectionId);
        return connectionId;
    }

    @Override
    public void sendMessage(final String connectionId, final byte[] bytes) throws Exception {
        // A blank ID is only logged, while an unknown or closed ID raises IllegalStateException
        // after its map entry is dropped.
        if (StringUtils.isNotBlank(connectionId)) {
            final Connection connection = connectionsMap.get(connectionId);
            if (connection != null && connection.isOpen()) {
                // The buffer is sized to the payload and filled, then flipped so that position is
                // 0 and limit equals the length before the write.
                final Buffer buffer = connection.getTransport().getMemoryManager().allocate(bytes.length);
                buffer.put(bytes);
                buffer.flip();
                try {
                    // Waits for the write to finish. On failure the connection is removed from the
                    // map and closed before the exception is rethrown.
                    connection.write(buffer).get();
                } catch (Exception e) {
                    connectionsMap.remove(connectionId);
                    closeConnection(connection);
                    throw e;
                }
            } else {
                connectionsMap.remove(connectionId);
                throw new IllegalStateException("Connection with uuid = " + connectionId + " is invalid!");
            }
        } else {
            log.warning("Invalid connection uuid = " + connectionId);
        }
    }


    @Override
    public void closeConnection(final String connectionId) {
        if (StringUtils.isNotBlank(connectionId)) {
            // Removing the entry first means a second close with the same ID finds null and does
            // nothing.
            closeConnection(connectionsMap.remove(connectionId));
        } else {
            log.warning("Invalid connection uuid = " + connectionId);
        }
    }

    @Override
    @Asynchronous
    public void sendResponse(final String connectionId, final byte[] bytes) {
        // The event carries con_uuid alongside the bytes so observers can route each response to
        // the caller that opened that connection.
        final Map<String, Object> response = new HashMap<>(2);
        response.put("con_uuid", connectionId);
        response.put("response", bytes);

        log.log(Level.FINE, "sendResponse(): fire event for connection uuid = {0}; response = {1}",
                new Object[]{connectionId, Utils.bytesToHex(bytes)});
        shellResponseEvent.fire(response);
    }

    @PostConstruct
    private void init() {
        // A single non-persistent timer fires once, 10 seconds after construction, and is not kept
        // across server restarts.
        timerService.createSingleActionTimer(
                TimeUnit.SECONDS.toMillis(10),
                new TimerConfig("ShellClient timer", false)
        );
    }

    @PreDestroy
    private void stop() {
        // Each close is guarded on its own, so one failing connection does not stop the others
        // from closing or the transport from shutting down.
        connectionsMap.entrySet().forEach(e -> {
            try {
                closeConnection(e.getValue());
            } catch (Throwable t) {
                log.warning("stop(): " + t.getMessage());
            }
        });

        try {
            if (shellClientTransport != null) shellClientTransport.shutdownNow();
        } catch (IOException e) {
            log.warning("stop(): " + e.getMessage());
        }
    }

    @Timeout
    private void start() {
        log.info("create SHELL client transport...");

        // Raw buffers pass from TransportFilter to ShellClientFilter, and the filter instance is
        // obtained through CDI so that its EJB reference is injected.
        final FilterChainBuilder filterChainBuilder = FilterChainBuilder.stateless()
                .add(new TransportFilter())
                .add(CDI.current().select(ShellClientFilter.class).get());

        // Sets 60-second socket, read and write timeouts, and gives each thread pool its own copy
        // of the default configuration.
        final TCPNIOTransportBuilder transportBuilder = TCPNIOTransportBuilder
                .newInstance()
                .setClientSocketSoTimeout(60_000)
                .setReadTimeout(60, TimeUnit.SECONDS)
                .setWriteTimeout(60, TimeUnit.SECONDS)
                .setWorkerThreadPoolConfig(ThreadPoolConfig.defaultConfig().copy())
                .setSelectorThreadPoolConfig(ThreadPoolConfig.defaultConfig().copy());

        // Both pools use the container's managed thread factory, so Grizzly's threads are created
        // by the container.
        transportBuilder.getWorkerThreadPoolConfig().setThreadFactory(threadFactory);
        transportBuilder.getSelectorThreadPoolConfig().setThreadFactory(threadFactory);

        shellClientTransport = transportBuilder.build();
        shellClientTransport.setProcessor(filterChainBuilder.build());

        try {
            // A start failure is only logged. The transport stays built but not started, and the
            // finish message below is logged anyway.
            shellClientTransport.start();
        } catch (IOException e) {
            log.log(Level.SEVERE, "create SHELL client transport failed", e);
        }

        log.info("create SHELL client transport finish");
    }

    private void closeConnection(final Connection connection) {
        if (connection != null && connection.isOpen()) {
            connection.closeSilently();
        }
    }

}
