/*
 * Startup singleton that brings the IDP server up and down. At deployment init picks an instance
 * id, from the Hazelcast cluster member UUID when the grid is found, otherwise from the database
 * facade, and adds it to the shared request headers. It then arms a one-shot timer whose callback
 * start rebuilds session state, loads connectors and binds two TCP transports. Both transports are
 * built by newTransportBuilder with container-managed threads. stopServer unbinds and shuts them
 * down on undeploy, and STORE is looked up lazily and cached in a static field.
 */
package ru.melnonor.idp.server;

import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

import ru.melnonor.ProductInfo;
import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.connector.IDPDummyConnector;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.IdpInstanceIdFacade;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.facades.SessionFacade;
import ru.melnonor.idp.flashpolicy.filters.FlashPolicyFilter;
import ru.melnonor.idp.protocol.bin.filters.BinMessageFilter;
import ru.melnonor.idp.protocol.bin.filters.BinMessageTranslatorFilter;
import ru.melnonor.idp.protocol.bin.filters.BinShellMessageParserFilter;
import ru.melnonor.idp.server.remote.IDPConnectorManagerBeanRemote;
import ru.melnonor.idp.server.sessioncache.SessionCacheBean;
import ru.melnonor.idp.server.tasks.DumpInfoBuilderBean;
import ru.melnonor.idp.server.tasks.HistoryEraserBean;

@Startup
@Singleton(name = "Server")
public class Server {

    /**
     * Null means the grid is disabled or the JNDI lookup failed. While it stays null, every
     * getStore call retries the lookup.
     */
    private static HazelcastInstance STORE = null;
    @EJB
    private SessionFacade sessionFacade;
    @EJB
    private IdpInstanceIdFacade instanceIdFacade;
    @EJB
    private IDPConfig config;
    @EJB
    private IDPConnectorManagerBeanRemote iDPConnectorManagerBean;
    @EJB
    private IDPConnectorMap iDPConnectorMap;
    @EJB
    private ConnectorFacade connectorFacade;
    @EJB
    private BinMessageTranslatorFilter binMessageTranslatorFilter;
    @EJB
    private HistoryEraserBean historyEraserBean;
    @EJB
    private DumpInfoBuilderBean dumpInfoBuilderBean;
    @EJB
    private ObjFacade objFacade;
    @EJB
    private SessionCacheBean sessionCacheBean;
    @Resource
    private ManagedThreadFactory factory;
    @Resource
    private TimerService timerService;
    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.IDP");
    private TCPNIOTransport shellTransport = null;
    private TCPNIOTransport policyTransport = null;
    /**
     * Assigned in init and left null before that. It is static, so other classes read the same
     * value.
     */
    public static String instanceId = null;
    /**
     * Initial capacity 3 matches the three headers put in total: two in the static block and the
     * UUID added in init.
     */
    public final static Map<String, String> IDP_DEVICE_SERVER_HEADERS = new HashMap<>(3);

    static {
        IDP_DEVICE_SERVER_HEADERS.put("X-Requester", "ritm.link");
        IDP_DEVICE_SERVER_HEADERS.put("X-Requester-version", ProductInfo.VERSION);
    }

    /**
     * Runs at deployment. The heavy startup work is left to start, which the non-persistent
     * single-action timer created here calls once, 20 seconds later.
     */
    @PostConstruct
    public void init() {
        // The return value is ignored because the static STORE field it fills is read right after.
        getStore();
        if (STORE == null) {
            instanceId = instanceIdFacade.getInstanceId();
        } else {
            // With a cluster each node gets its own member UUID. Without one, the id comes from
            // the instanceIdFacade.
            instanceId = STORE.getCluster().getLocalMember().getUuid().toString();
        }
        IDP_DEVICE_SERVER_HEADERS.put("X-Requester-UUID", instanceId);
        //Отложенный старт интеграционной части
        timerService.createSingleActionTimer(TimeUnit.SECONDS.toMillis(20), new TimerConfig(null, false));
    }

    /**
     * Timer callback, run once. Stored sessions are closed and last-seen times reset before the
     * session cache is filled. Connectors are loaded before any transport is bound.
     */
    @Timeout
    public void start() {
        LOGGER.log(Level.INFO, "starting IDP. instanceId: {0} ... ", instanceId);
        LOGGER.log(Level.INFO, "close opened sessions...");
        sessionFacade.closeOpenedSessions();
        objFacade.setLastSeenNow();
        LOGGER.log(Level.INFO, "Building sessions cache ...");
        sessionCacheBean.putAll(sessionFacade.getLastSessionsMapped());  
        //сессии, открытые в предшевствующем запуске
        sessionCacheBean.putAllOpened(sessionFacade.getOpenedSessions());
        LOGGER.log(Level.INFO, "Session cache is built");
        historyEraserBean.init();
        // For example, if the non-deleted ids are 1, 2 and 3 and id 2 is already in the map, only
        // [1, 3] are passed to add.
        LOGGER.log(Level.INFO, "load connectors...");
        // Connectors created over REST before this deferred start are loaded already; add() refuses a loaded id.
        iDPConnectorManagerBean.add(connectorFacade.findNotDeletedIds().stream().filter(id -> !iDPConnectorMap.contains(id)).collect(Collectors.toList()));
        // The policy transport starts before the shell transport. A bind failure in either is only
        // logged, so start carries on.
        startPolicyTransport();
        startShellTransport();
        dumpInfoBuilderBean.init();
        LOGGER.log(Level.INFO, "IDP started");
    }

    /**
     * Each stop is null-guarded, so if the timer never fired and start never ran, nothing is
     * touched.
     */
    @PreDestroy
    public void stopServer() {
        LOGGER.log(Level.INFO, "stopping IDP...");
        stopShellTransport();
        stopPolicyTransport();
    }

    private void stopShellTransport() {
        LOGGER.log(Level.INFO, "stopping SHELL transport...");
        if (null != shellTransport) {
            // Stops accepting on the bound port, then shutdownNow closes the transport. An
            // IOException from shutdownNow is only logged.
            shellTransport.unbindAll();
            try {
                shellTransport.shutdownNow();
            } catch (IOException ex) {
                Logger.getLogger("ru.melnonor.idp.server.IDP").log(Level.SEVERE, null, ex);
            }
        }
        LOGGER.log(Level.INFO, "SHELL transport stopped");
    }

    private void stopPolicyTransport() {
        LOGGER.log(Level.INFO, "stopping POLICY transport...");
        if (null != policyTransport) {
            policyTransport.unbindAll();
            try {
                policyTransport.shutdownNow();
            } catch (IOException ex) {
                Logger.getLogger("ru.melnonor.idp.server.IDP").log(Level.SEVERE, null, ex);
            }
        }
        LOGGER.log(Level.INFO, "POLICY transport stopped");
    }

    private void startShellTransport() {
        LOGGER.log(Level.INFO, "starting SHELL transport...");
        //dummy коннектор для всех shell серверов
        IDPConnector dummyConnector = new IDPDummyConnector();
        dummyConnector.getAttributes().put("logPath", config.getString("ru.melnonor.idp.logging.path"));
        dummyConnector.getAttributes().put("logEnabled", config.getString("ru.melnonor.idp.logging.enabled"));
        dummyConnector.getAttributes().put("logShell", "1");

        // Inbound data passes the filters in the order added: raw I/O first, then the binary
        // message filter, the parser, and the injected translator bean last.
        FilterChainBuilder filterChainBuilderSetup = FilterChainBuilder.stateless().
                add(new TransportFilter()).
                add(new BinMessageFilter(dummyConnector)).
                add(new BinShellMessageParserFilter(dummyConnector)).
                add(binMessageTranslatorFilter);
        // Each transport gets its own builder, so thread pool settings are not shared between the
        // two.
        shellTransport = newTransportBuilder().build();
        shellTransport.setProcessor(filterChainBuilderSetup.build());
        try {
            // If bind or start throws, shellTransport is still non-null, so stopShellTransport
            // will still unbind and shut it down.
            shellTransport.bind(config.getString("ru.melnonor.idp.shell.host"), config.getInteger("ru.melnonor.idp.shell.port"));
            shellTransport.start();
            LOGGER.log(Level.INFO, "SHELL transport started");
        } catch (IOException ex) {
            Logger.getLogger("ru.melnonor.idp.server.IDP").log(Level.SEVERE, null, ex);
            LOGGER.log(Level.INFO, "SHELL transport start failed");
        }
    }

    private void startPolicyTransport() {
        LOGGER.log(Level.INFO, "starting POLICY transport...");

        // This chain has only the transport layer and the flash policy responder, with no
        // connector and no binary protocol filters.
        FilterChainBuilder filterChainBuilderSetup = FilterChainBuilder.stateless().
                add(new TransportFilter()).
                add(new FlashPolicyFilter());
        policyTransport = newTransportBuilder().build();
        policyTransport.setProcessor(filterChainBuilderSetup.build());
        try {
            policyTransport.bind(config.getString("ru.melnonor.idp.policy.host"), config.getInteger("ru.melnonor.idp.policy.port"));
            policyTransport.start();
            LOGGER.log(Level.INFO, "POLICY transport started");
        } catch (IOException ex) {
            Logger.getLogger("ru.melnonor.idp.server.IDP").log(Level.SEVERE, null, ex);
            LOGGER.log(Level.INFO, "POLICY transport start failed");
        }
    }

    /**
     * Sets 60-second accept, read and write timeouts. The worker and selector pools each get a
     * copy of the default config before the thread factory is set on it, so Grizzly's shared
     * default is left unchanged. Their threads come from the container's ManagedThreadFactory.
     */
    private TCPNIOTransportBuilder newTransportBuilder() {
        TCPNIOTransportBuilder transportBuilder = TCPNIOTransportBuilder.newInstance();

        // 60000 ms is 60 seconds, the same as the read and write timeouts below.
        transportBuilder.setServerSocketSoTimeout(60000);
        transportBuilder.setReadTimeout(60, TimeUnit.SECONDS);
        transportBuilder.setWriteTimeout(60, TimeUnit.SECONDS);

        transportBuilder.setWorkerThreadPoolConfig(ThreadPoolConfig.defaultConfig().copy());
        transportBuilder.getWorkerThreadPoolConfig().setThreadFactory(factory);

        transportBuilder.setSelectorThreadPoolConfig(ThreadPoolConfig.defaultConfig().copy());
        transportBuilder.getSelectorThreadPoolConfig().setThreadFactory(factory);

        return transportBuilder;
    }

    /**
     * Looks up "payara/Hazelcast" through JNDI the first time and caches it in STORE. Any
     * exception logs a warning and leaves STORE null, so callers treat the grid as absent, and the
     * next call tries the lookup again.
     */
    public static HazelcastInstance getStore() {
        if (STORE == null) {
            try {
                Context c = new InitialContext();
                STORE = (HazelcastInstance) c.lookup("payara/Hazelcast");
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "resource `payara/Hazelcast'' not found. Grid is disabled. {0}", ex.getMessage());
                STORE = null;
            }
        }
        return STORE;
    }
}
