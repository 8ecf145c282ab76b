/*
 * Base for protocol connectors. Subclasses implement start and stop, while this class keeps the
 * connector's identity, the string properties loaded from a Connector entity, and rolling inbound
 * and outbound byte counters. addBytes feeds those counters, for example from DataCounterFilter,
 * and bitrate reads them. Most other operations, such as sending commands, checking timeouts or
 * closing sessions, are defaults that do nothing, return false or empty, or throw
 * IDPConnectorException, for subclasses to override. setup must run before the typed property
 * getters are useful, since they read the map it fills.
 */
package ru.melnonor.idp.connector;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.ConnectorProperty;

/**
 * Abstract protocol connector
 *
 *
 */
public abstract class IDPConnector {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPConnector");
    /**
     * Fallback that getMaxTimeout uses when COMMAND_TIMEOUT is missing or below 1.
     */
    public static final int DEFAULT_COMMAND_TIMEOUT = 19;
    private final int id;
    private final String name;
    private final boolean outbound;
    private final IDPMessageHandler handler;

    /**
     * Byte counts for the current 10-second window; both counters share the single window start
     * kept in lastBitrateStamp.
     */
    private final AtomicInteger bytesIn = new AtomicInteger();
    private final AtomicInteger bytesOut = new AtomicInteger();
    private final AtomicLong lastBitrateStamp = new AtomicLong(System.currentTimeMillis());

    protected final Map<String, String> props = new HashMap<>();
    protected final Map<String, String> attributes = new HashMap<>();
    protected boolean started = false;

    public IDPConnector(IDPMessageHandler handler, int id, String name, boolean outbound) {
        this.handler = handler;
        this.id = id;
        this.name = name;
        this.outbound = outbound;
    }

    public abstract void start() throws IDPConnectorException;

    public abstract void stop() throws IDPConnectorException;

    public void checkTimeout() {
        /* NOP */
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A later property with the same key overwrites an earlier one, and each key and value is
     * logged at INFO.
     */
    public void setup(Connector connector) {
        Collection<ConnectorProperty> properties = connector.getConnectorPropertyCollection();
        for (ConnectorProperty connectorProperty : properties) {
            String key = connectorProperty.getConnectorPropertyPK().getPropertyKey();
            String value = connectorProperty.getPropertyValue();
            logger.log(Level.INFO, "{0}: property {1} = {2}", new Object[]{this, key, value});
            props.put(key, value);
        }
    }

    public String getString(String key) {
        return props.get(key);
    }

    public String getString(String key, String _default) {
        return props.getOrDefault(key, _default);
    }

    /**
     * Returns 0 when the key is absent; a value that is present but not numeric throws
     * NumberFormatException.
     */
    public long getLong(String key) {
        if (props.containsKey(key)) {
            return Long.parseLong(props.get(key));
        }
        return 0L;
    }

    public long getLong(String key, long _default) {
        if (props.containsKey(key)) {
            return Long.parseLong(props.get(key));
        }
        return _default;
    }

    /**
     * Unhandled commands exception
     */
    public static class UnknownCommandException extends IllegalStateException {
    }

    /**
     * Connectors that consume messages must override this method and the two controller accessors
     * below, because the defaults throw IDPConnectorException.
     */
    public int consumeMessages(IDPMessage[] messages, RoutingProperties routingProperties, IDPTranslationTable translationTable) throws IDPConnectorException {
        throw new IDPConnectorException("Not implemented");
    }

    /**
     * If connector supports message consumer controller then it should return it
     *
     * @return controller instance
     */
    public MessageConsumptionController getMessageConsumptionController() throws IDPConnectorException {
        throw new IDPConnectorException("Not implemented");
    }

    /**
     * If connector supports message consumer controller then force controller to set internal
     * instance
     *
     * @param consumptionController controller instance
     */
    public void setMessageConsumptionController(MessageConsumptionController consumptionController) throws IDPConnectorException {
        throw new IDPConnectorException("Not implemented");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public IDPMessageHandler getHandler() {
        return handler;
    }

    protected String customToString() {
        return "";
    }

    public Long getOfflineTimeout() {
        /*Can be null if disconnect policy differs*/
        if (!"disconnect.policy.timeout".equals(getString("disconnect.policy"))) {
            return null;
        }
        return Long.parseLong(getString("disconnect.alert.timeout"), 10);
    }

    public void closeSessionsByImei(long imei) {
        /*NOP*/
    }

    public boolean sendCommand(long imei, IDPCommand command) throws UnknownCommandException {
        /*Default command sender proxy*/
        return false;
    }

    public boolean isCommandSupported(IDPCommand command) {
        return false;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addBytes(int bytes, boolean in) {
        final AtomicInteger b1;
        final AtomicInteger b2;
        // b1 is the counter for the given direction and b2 the counter for the opposite one.
        if (in) {
            b1 = bytesIn;
            b2 = bytesOut;
        } else {
            b1 = bytesOut;
            b2 = bytesIn;
        }
        // evaluate bitrates for last 10 seconds
        long now = System.currentTimeMillis();
        // Within 10 seconds of the window start the bytes are added. Otherwise the window restarts
        // at now, this direction's count becomes these bytes and the other is cleared. Example:
        // 500 bytes in at 3 s add to bytesIn, but 200 bytes out at 12 s set bytesOut to 200,
        // bytesIn to 0 and the window start to 12 s.
        if ((now - lastBitrateStamp.get()) < TimeUnit.SECONDS.toMillis(10)) {
            b1.addAndGet(bytes);
        } else {
            lastBitrateStamp.set(now);
            b1.set(bytes);
            b2.set(0);
        }
    }

    /**
     * Gives bytes per second since the window start: 2000 bytes 4000 ms after the start give 2000
     * / 4.0 = 500.0. A zero elapsed time returns 0.0 instead of dividing.
     */
    public double bitrate(boolean in) {
        int count = in ? bytesIn.get() : bytesOut.get();
        long delta = System.currentTimeMillis() - lastBitrateStamp.get();
        return (delta == 0 ? 0.0 : count / (delta / 1000.0));
    }

    public List<IDPConnectionWrapper> collectConnectionsByImei(long imei) {
        return Collections.emptyList();
    }

    public boolean isWhiteList() {
        return false;
    }

    public void readWhiteList(Map<String, Object> source) {
        /* nop */
    }

    /**
     * Example: COMMAND_TIMEOUT 5 with maxTimeout 30 gives 30; no property with maxTimeout 10 falls
     * back to 19 and gives 19.
     */
    public long getMaxTimeout(long maxTimeout) {
        long timeout = this.getLong("COMMAND_TIMEOUT");
        if (timeout < 1) {
            timeout = DEFAULT_COMMAND_TIMEOUT;
        }
        return Math.max(maxTimeout, timeout);
    }

    @Override
    public String toString() {
        // Produces a string such as [SubclassName:3:name], followed by whatever customToString
        // appends.
        return "[" + this.getClass().getSimpleName() + ":" + getId() + ":" + getName() + customToString() + "]";
    }

}
