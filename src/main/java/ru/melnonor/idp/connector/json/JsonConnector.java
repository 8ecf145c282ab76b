/*
 * Runs a Grizzly TCP server for JSON controllers: incoming bytes pass through BinaryDataFilter and
 * then JsonConnectorFilter, which receives this connector. Each identified Connection carries a
 * JsonDeviceSession under the attribute "RitmJsonDeviceSession", mapping generated sids to
 * devices. Lookups by sid or imei scan every open connection and its device map, skipping
 * connections that have no session yet. To send a command, the connector takes a sequence number
 * from the session and stores the pending command under it in the session's commands map. It then
 * writes an encoded request, and JsonConnectorsRegistry.processResults later matches the device's
 * reply by that number.
 */
package ru.melnonor.idp.connector.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.commands.IDPAddVideoQueueCommand;
import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPPartitionBaseCommand;
import ru.melnonor.idp.commands.IDPQueryAreaStateCommand;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.json.domain.JsonConnectorsRegistry;
import ru.melnonor.idp.connector.json.domain.JsonDeviceSession;
import ru.melnonor.idp.connector.json.domain.RitmJsonDevice;
import ru.melnonor.idp.connector.json.filters.BinaryDataFilter;
import ru.melnonor.idp.connector.json.filters.JsonConnectorFilter;
import ru.melnonor.idp.connector.json.protocol.RitmJsonProtocolCodec;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;

/**
 * 
 * Grizzly TCP Connector for JSON controllers
 *
 */
public class JsonConnector extends IDPTcpServerConnector {
    private static final Logger LOGGER = Logger.getLogger( JsonConnector.class.getName() );
    
    /**
     * Shared registry passed in by the creator, exposed through getRegistry for code that holds
     * only the connector.
     */
    private final JsonConnectorsRegistry registry;
    
    /**
     * Only stored and handed out by getJsonDumpDirectory; nothing in this class reads it.
     */
    private final String jsonDumpDirectory;
    
    
    public JsonConnector(IDPMessageHandler handler, int id, String name, boolean isOutbound, ManagedThreadFactory factory, String jsonDumpDirectory, JsonConnectorsRegistry registry) {
	super(handler, id, name, isOutbound, factory);
	
	this.jsonDumpDirectory = jsonDumpDirectory;
	this.registry = registry;
    }
    
    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
	// Order matters: on read, Grizzly runs filters in the order they were added, so
	// BinaryDataFilter sees the raw data before JsonConnectorFilter.
	f.
	    add(new BinaryDataFilter()).
	    add(new JsonConnectorFilter(this));
    }
    
    @Override
    public Connection findConnection(String sid) {
	// Returns the first connection whose session has sid as a key in its device map, or null when
	// none does.
	for (Connection c: getConnections()) {
	    JsonDeviceSession jds = (JsonDeviceSession) c.getAttributes().getAttribute("RitmJsonDeviceSession");
	    if (jds ==  null) continue;
	    if (jds.getDevMap().keySet().contains(sid)) {
		return c;
	    }
	}
	return null;
    }
    
    @Override
    public boolean isCommandSupported(IDPCommand command) {
	// The same five command types that sendCommand has branches for.
	return (command instanceof IDPAreaDisarmCommand) || (command instanceof IDPAreaArmCommand) ||
	    (command instanceof IDPQueryAreaStateCommand || command instanceof IDPPartitionBaseCommand || command instanceof IDPAddVideoQueueCommand);
    }
    
    @Override
    public boolean sendCommand(long imei, IDPCommand command) throws IDPConnector.UnknownCommandException {
	// Returns false when stopped, when no session has the imei, or when the command reaches the
	// unknown branch.
	if (!isStarted()) return false;
	int counter = 0;
	List<JsonDeviceSession> deviceSessions = getSessions(imei);
	if (!deviceSessions.isEmpty()) {
	    LOGGER.log(Level.INFO, "{0}: sending command {1} to {2}", new Object[]{this, command, String.valueOf(imei)});
	    // Only the first matching session gets the command, even when several connections report
	    // this imei; the order follows getConnections.
	    JsonDeviceSession jds = deviceSessions.get(0);
	    // Drawn before the type checks, so a partition base command also uses up a number; a
	    // session's first command gets 1.
	    int nextSeqNo = jds.nextSeqNo();
	    if (command instanceof IDPPartitionBaseCommand) {
		// Nothing is written to the device; the command's own getResponse is delivered to its
		// callback on a thread from the managed factory, not the caller's thread.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, getFactory());
		executor.execute(() ->
		    command.getCallback().onCompleted(command, ((IDPPartitionBaseCommand) command).getResponse()));
		// let the worker thread end once the callback has run
		executor.shutdown();
		counter++;
	    } else
	    if (command instanceof IDPQueryAreaStateCommand) {
		// Stored before the write so that a fast reply already finds the command when
		// processResults removes it by sn.
		jds.getCommands().put(nextSeqNo, command);
		String cmd = RitmJsonProtocolCodec.getPartitionState(0, nextSeqNo, imei);
		jds.getConnection().write(cmd);
		counter++;
	    } else
	    if (command instanceof IDPAreaArmCommand) {
		IDPAreaArmCommand armCmd = (IDPAreaArmCommand)command;
		jds.getCommands().put(nextSeqNo, command);
		// Arm asks for partition state 1; the disarm branch below asks for 2.
		String cmd = RitmJsonProtocolCodec.setPartitionState(0, nextSeqNo, imei, armCmd.getAreaNum(), 1);
		jds.getConnection().write(cmd);
		counter++;
	    } else
	    if (command instanceof IDPAreaDisarmCommand) {
		IDPAreaDisarmCommand disArmCmd = (IDPAreaDisarmCommand)command;
		jds.getCommands().put(nextSeqNo, command);
		String cmd = RitmJsonProtocolCodec.setPartitionState(0, nextSeqNo, imei, disArmCmd.getAreaNum(), 2);
		jds.getConnection().write(cmd);
		counter++;
	    } else 
	    if (command instanceof IDPAddVideoQueueCommand) {
		IDPAddVideoQueueCommand addVideoQueueCmd = (IDPAddVideoQueueCommand)command;
		jds.getCommands().put(nextSeqNo, command);
		String cmd = RitmJsonProtocolCodec.addVideoQueue(0, nextSeqNo, addVideoQueueCmd);
		jds.getConnection().write(cmd);
		counter++;
	    } else {
		// Reached only for types outside the five above; counter stays 0, so the method returns
		// false.
		LOGGER.log(Level.WARNING, "{0}: unknown command {1} to {2}. just skipped!", new Object[]{this, command, String.valueOf(imei)});
	    }
	}
	// At most one branch runs, so counter is 0 or 1.
	return counter > 0;
    }
    
    @Override
    public boolean hasSessionFor(long imei) {
	return getSessionsCount(imei) > 0;
    }
    
    @Override
    public void closeSessionsByImei(long imei) {
	if (!isStarted()) return;
	// forced disconnect
	for (Connection c: getConnections()) {
	    JsonDeviceSession jds = (JsonDeviceSession) c.getAttributes().getAttribute("RitmJsonDeviceSession");
	    if (jds ==  null) continue;
	    // Used only as a found flag: non-null once any device on this connection has the imei.
	    String sid = null;
	    for (Map.Entry<String, RitmJsonDevice> entry: jds.getDevMap().entrySet()) {
		String key = entry.getKey();
		RitmJsonDevice rjd = entry.getValue();
		if (rjd.getImei() == imei) {
		    sid = key;
		    break;
		}
	    }
	    if (sid != null) {		
		// Logs every device on the connection, not only the matched one, because closing the
		// connection drops them all.
		jds.getDevMap().entrySet().forEach((entry) -> {
		    RitmJsonDevice rjd = entry.getValue();
		    LOGGER.log(Level.INFO, "{0}: force disconnect for {1}", new Object[]{this, String.valueOf(rjd.getImei())});
		});
		// Closes the whole connection, which ends the sessions of every device multiplexed on it.
		jds.getConnection().close();
	    }
	}
    }    
    
    /**
     * Closes the other open connections for this imei that have the same channel type, sparing
     * conn, so the newest connection on a channel stays.
     */
    public void closeSessionsByImeiAndChannelType(long imei, SessionChannelType channelType, Connection conn) {
	LOGGER.log(Level.FINE, "{0}: checking existence of same channel connection for imei = {1}, channel type: {2}", new Object[]{this, String.valueOf(imei), channelType});
	getSessions(imei).stream().
	    filter(jds -> {
		// A connection without a SessionChannelType attribute counts as UNKNOWN, so it is closed
		// only when channelType is UNKNOWN.
		return
		    !conn.equals(jds.getConnection()) &&
		    jds.getConnection().isOpen() &&
		    channelType == Optional.ofNullable(
			(SessionChannelType)jds.getConnection().getAttributes().getAttribute("SessionChannelType")
		    ).orElse(SessionChannelType.UNKNOWN);
	    }).peek(jds -> {
		jds.getDevMap().values().forEach(rjd -> {
		    LOGGER.log(Level.INFO, "{0}: trying to close same channel connection for imei = {1}, channel type: {2}", new Object[]{this, String.valueOf(rjd.getImei()), channelType});
		});
	    }).map(jds -> {
		// close returns a future; collecting the futures into a list first starts every close
		// before waiting on any.
		return jds.getConnection().close();
	    }).collect(Collectors.toList()).forEach(f -> {
		try {
		    // Blocks until each close finishes; failures are logged per connection and not
		    // rethrown.
		    f.get();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "{0}: attempt to close connection for imei = {1}, channel type: {2} finished with error: {3}", new Object[]{this, String.valueOf(imei), channelType, t.getMessage()});
		}
	    });
    }

    /**
     * Collect all sessions for specific imei
     * 
     * @param imei
     * @return 
     */
    private List<JsonDeviceSession> getSessions(long imei) {
	// A session is added once per matching device entry, so two entries with the same imei on one
	// connection count twice in getSessionsCount.
	List<JsonDeviceSession> ret = new ArrayList<>();
	if (!isStarted()) return ret;
	for (Connection c: getConnections()) {
	    JsonDeviceSession jds = (JsonDeviceSession) c.getAttributes().getAttribute("RitmJsonDeviceSession");
	    if (jds ==  null) continue;
	    for (Map.Entry<String, RitmJsonDevice> entry: jds.getDevMap().entrySet()) {
		RitmJsonDevice rjd = entry.getValue();
		if (rjd.getImei() == imei) {
		    ret.add(jds);
		}
	    }
	}
	return ret;
    }
    
    /**
     * Builds one map per matching device entry, holding its sid and firmware; returns an empty
     * list when the connector is stopped.
     */
    public List<Map<String, Object>> getDeviceSessions(long imei) {
	List<Map<String, Object>> ret = new ArrayList<>();
	if (!isStarted()) return ret;
	for (Connection c: getConnections()) {
	    JsonDeviceSession jds = (JsonDeviceSession) c.getAttributes().getAttribute("RitmJsonDeviceSession");
	    if (jds ==  null) continue;
	    for (Map.Entry<String, RitmJsonDevice> entry: jds.getDevMap().entrySet()) {
		String sid = entry.getKey();
		RitmJsonDevice rjd = entry.getValue();
		if (rjd.getImei() == imei) {
		    Map<String, Object> m = new HashMap<>();
		    ret.add(m);
		    m.put("sid", sid);
		    m.put("firmware", rjd.getFirmware());
		}
	    }
	}
	return ret;
    }
    
    @Override
    public int getSessionsCount(long imei) {
	return getSessions(imei).size();
    }
    
    @Override
    public String getImeiByConnection(Connection c) {
	JsonDeviceSession jds = (JsonDeviceSession) c.getAttributes().getAttribute("RitmJsonDeviceSession");
	// The master is the first device added; its imei becomes a string. The result is empty when
	// there is no session or the session has no devices.
	return (jds != null && jds.master() != null) ? jds.master().getImei() + "" : "";
    }

    public String getJsonDumpDirectory() {
	return jsonDumpDirectory;
    }

    public JsonConnectorsRegistry getRegistry() {
	return registry;
    }

}
