/*
 * Creates JsonConnectors and bridges web-socket shell sessions to device connections through
 * static maps, which every pooled instance of this stateless bean shares. The first message of a
 * shell session must carry a send_security_token command; the token taken from tokenMapBean yields
 * the device connection. After that, FORWARD_MAP routes shell messages straight to the device, and
 * BACKWARD_MAP sends device replies back through a CDI event. processResults turns device result
 * messages into command callbacks by matching each sn against the session's pending commands.
 */
package ru.melnonor.idp.connector.json.domain;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPQueryAreaStateCommand;
import ru.melnonor.idp.commands.responses.IDPAreaStateResponse;
import ru.melnonor.idp.commands.responses.IDPSetAreaStateResponse;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.connector.json.JsonConnector;
import ru.melnonor.idp.connector.json.filters.BinaryDataFilter;
import ru.melnonor.idp.connector.json.protocol.RitmJsonProtocolCodec;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.protocol.bin.tokens.Token;
import ru.melnonor.idp.protocol.bin.tokens.TokenMapBean;
import ru.melnonor.idp.server.shell.json.JsonConnectorsRegistryLocal;
import ru.melnonor.idp.server.shell.json.cdi.JsonShellResponseEvent;

/**
 * 
 * 
 * Register of JSON connectors
 *
 */
@Stateless(name = "JsonConnectorsRegistry")
@LocalBean
public class JsonConnectorsRegistry implements JsonConnectorsRegistryLocal {
    private static final Logger LOGGER = Logger.getLogger( JsonConnectorsRegistry.class.getName() );
    
    /**
     * Static because bean instances are pooled; each connector is mapped to its name.
     */
    private static final Map<JsonConnector, Object> CONNECTORS = new ConcurrentHashMap<>();
    
    /**
     * Web-socket session id to the bridged device connection.
     */
    private static final Map<String, Connection> FORWARD_MAP = new ConcurrentHashMap<>();
    
    /**
     * sid from the token message to the web-socket session id; closeWsSession also uses the key as
     * the shell address to unlock.
     */
    private static final Map<Integer, String> BACKWARD_MAP = new ConcurrentHashMap<>();
    
    @EJB
    private TokenMapBean tokenMapBean;
    
    @EJB
    private ObjFacade objFacade;
    
    @Inject
    @JsonShellResponseEvent
    private Event<Map<String, String>> jsonShellResponseEvent;
    
    public JsonConnector createJsonConnector(IDPMessageHandlerComposite handler, int id, String name, boolean isOutbound, ManagedThreadFactory factory, String jsonDumpDirectory) {
	JsonConnector jsonConnector = new JsonConnector(handler, id, name, isOutbound, factory, jsonDumpDirectory, this);
	CONNECTORS.put(jsonConnector, name);
	return jsonConnector;
    }
    
    public void fixFirmware(long imei, String firmware) {
	objFacade.fixFirmware(imei, firmware);
    }
    
    public Map<String, String> forwardMessage(String sessionId, Object input) {
	try {
	    Map<String, String> ret = new HashMap<>();
	    String message;
	    // Text is taken as is. Bytes must hold a 4-byte big-endian length followed by that many
	    // zlib bytes; for 00 00 00 0A the next 10 bytes are inflated, and any bytes after them are
	    // ignored.
	    if (input instanceof String) {
		message = (String)input;
	    } else if (input instanceof byte[]) {
		ByteBuffer bb = ByteBuffer.wrap((byte[])input);
		if (bb.remaining() < 4) {
		    throw new IllegalArgumentException("binary message too short: " + bb.remaining());
		}
		int length = bb.getInt();
		if (length < 0 || length > bb.remaining()) {
		    throw new IllegalArgumentException("invalid binary message length: " + length);
		}
		byte[] compressed = new byte[length];
		bb.get(compressed);
		message = BinaryDataFilter.decompressZlib(compressed);
	    } else {
		throw new IllegalArgumentException("unexpected message of class: " + input.getClass());
	    }
	    LOGGER.log(Level.INFO, "JsonConnectorsRegistry::forwardMessage: message = {0}", message);
	    Connection c = FORWARD_MAP.get(sessionId);
	    // No bridge yet, or its connection has closed: the message is treated as the handshake.
	    if (c == null || !c.isOpen()) {
		HashMap<String, Object> parsed = new ObjectMapper().readValue(message, new TypeReference<HashMap<String, Object>>(){});
		// Takes the first entry of the "commands" list whose command is send_security_token; a
		// missing list becomes empty and ends in the exception below.
		Optional<HashMap<String, Object>> tokenCommand = ((List<HashMap<String, Object>>)parsed.getOrDefault("commands", Collections.emptyList())).stream().filter(m -> {
		    return m.getOrDefault("command", "").equals("send_security_token");
		}).findFirst();
		HashMap<String, Object> m = tokenCommand.orElseThrow(() -> new IllegalArgumentException("no send_security_token command"));
		Map<String, Object> params = (Map<String, Object>)m.get("params");
		if (params == null || params.isEmpty()) throw new IllegalArgumentException("empty params for send_security_token command");
		String securityToken = (String)params.getOrDefault("security_token", "");
		Token t = tokenMapBean.popToken(securityToken);
		if (t == null ||!t.isValid()) {
		    throw new IllegalArgumentException("no token for uid: " + securityToken);
		}
		if (t.connection == null || !t.connection.isOpen()) {
		    throw new IllegalArgumentException("invalid connection for token: " + securityToken);
		}
		// The bridge is recorded only after both the token check and the connection check pass.
		FORWARD_MAP.put(sessionId, t.connection);
		LOGGER.log(Level.INFO, "bridge established ws: {0} connection: {1}", new Object[]{sessionId, t.connection.toString()});
		ret.put("sessionId", sessionId);
		Integer sid = (Integer)parsed.get("sid");
		BACKWARD_MAP.put(sid, sessionId);
		Integer sn = (Integer)m.get("sn");
		// The reply uses result code 0 and the token command's sn. It goes back to the caller
		// under "response" and is not written to the device.
		String result = RitmJsonProtocolCodec.composeCommadnResult(sid, sn, 0, null);
		LOGGER.log(Level.INFO, "RESPONSE to ws shell: {0}", result);
		ret.put("response", result);
	    } else {
		// Once bridged, messages are written unchanged to the device, and the returned map has no
		// "response".
		c.write(message);
		ret.put("sessionId", sessionId);		
	    }	    
	    return ret;
	} catch (IOException | IllegalArgumentException ex) {
	    LOGGER.log(Level.SEVERE, "can not forward message", ex);
	    return  Collections.emptyMap();
	}
    }
    
    public void backwardResult(int sid, String result) {
	// Results for a sid with no bridged shell session are dropped.
	String sessionId = BACKWARD_MAP.get(sid);
	if (sessionId == null) return;
	Map<String, String> ret = new HashMap<>();
	ret.put("sessionId", sessionId);
	ret.put("response", result);
	jsonShellResponseEvent.fire(ret);
	LOGGER.log(Level.INFO, "response for {0}: {1}", new Object[]{sessionId, result});
    }
    
    /**
     * Inverse of the byte[] branch in forwardMessage: a 4-byte length followed by the zlib data.
     * flip makes the buffer readable from position 0. Returns null if packing throws.
     */
    public ByteBuffer pack(String input) {
	ByteBuffer bb = null;
	try {
	    byte[] bytes = input.getBytes("utf-8");
	    bytes = BinaryDataFilter.compressZlib(bytes);
	    bb = ByteBuffer.wrap(new byte[bytes.length + 4]);
	    bb.putInt(bytes.length);
	    bb.put(bytes);
	    bb.flip();
	} catch (IOException ex) {
	    LOGGER.log(Level.SEVERE, "can not pack: " + input, ex);
	}
	return bb;
    }
    
    public void closeWsSession(String sessionId) {
	// Finds the first entry for this web-socket session, comparing case-insensitively, and frees
	// its shell address. Only one entry is removed.
	Iterator<Map.Entry<Integer, String>> it = BACKWARD_MAP.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry<Integer, String> entry = it.next();
	    Integer key = entry.getKey();
	    String value = entry.getValue();
	    if (!value.equalsIgnoreCase(sessionId)) continue;
	    Connection c = FORWARD_MAP.get(sessionId);
	    JsonDeviceSession jds = (JsonDeviceSession) c.getAttributes().getAttribute("RitmJsonDeviceSession");
	    // The sid key is cut to its low 8 bits: 5 gives address 5, while 300 gives 44.
	    jds.unlockShellAddress(key.byteValue());
	    it.remove();
	    break;
	}
	// The forward route is removed whether or not a backward entry was found.
	FORWARD_MAP.remove(sessionId);
    }
    
    public void processResults(JsonDeviceSession session, HashMap<String, Object> inputMap) {
	if (session == null) return;
	List<Map<String, Object>> results = (List<Map<String, Object>>)inputMap.get("results");
	for (Map<String, Object> result: results) {
	    Integer sn = (Integer)result.getOrDefault("sn", -1);
	    // Removing the command means each sn completes only once; a late or repeated result finds
	    // nothing and is skipped.
	    IDPCommand cmd = session.getCommands().remove(sn);
	    if (cmd == null) {
		LOGGER.log(Level.WARNING, "can not find command for sn: {0} session: {1}", new Object[]{sn, session});
		continue;
	    }
	    try {
		processCommand(cmd, result);
	    } catch (Exception e) {
		LOGGER.log(Level.WARNING, "can not process cmd: " + cmd, e);
		// Any exception during processing is reported to the callback as an error.
		cmd.getCallback().onError(cmd);
	    }
	}
    }
    
    private void processCommand(IDPCommand cmd, Map<String, Object> result) {
	Integer rc = (Integer)result.get("result");
	// A nonzero device result code is reported through onError, and only when a callback is set.
	if (rc != 0) {
	    LOGGER.log(Level.WARNING, "error rc({0}) for cmd: {1}", new Object[]{rc, cmd});
	    if (cmd.getCallback() != null) {
		cmd.getCallback().onError(cmd);
	    }
	} else if (cmd instanceof IDPQueryAreaStateCommand) {
	    IDPAreaStateResponse ret = new IDPAreaStateResponse();
	    Map<String, Object> params = (Map<String, Object>) result.getOrDefault("params", Collections.EMPTY_MAP);
	    List<Map<String, Object>> partitions = (List<Map<String, Object>>) params.getOrDefault("partition_array", Collections.EMPTY_LIST);
	    for (Map<String, Object> p: partitions) {
		// Entries without partition_id are skipped. Device states 1 and 3 are reported as 2,
		// states 2 and 4 as 1, and any other state as 0; for example, {partition_id: 3,
		// partition_state: 4} puts 3 -> 1.
		int pid = (int)p.getOrDefault("partition_id", -1);
		int pState = (int)p.getOrDefault("partition_state", 0);
		if (pid != -1) {
		    switch(pState) {
			case 1: ;
			case 3: {
			    ret.put(pid, 2);
			    break;
			}
			case 2: ;
			case 4: {
			    ret.put(pid, 1);
			    break;
			}
			default: {
			    ret.put(pid, 0);
			}
		    }
		}
	    }
	    cmd.getCallback().onCompleted(cmd, ret);
	} else if (cmd instanceof IDPAreaArmCommand || cmd instanceof IDPAreaDisarmCommand) {
	    cmd.getCallback().onCompleted(cmd, new IDPSetAreaStateResponse(true));
	}
    }
}
