/*
 * Bridges a WebSocket endpoint to the JSON connectors registry. Each incoming text or binary frame
 * is forwarded under the WebSocket session id, and replies come back as CDI events carrying
 * "sessionId" and "response". Open sessions are kept in a static map keyed by session id and
 * shared by all pooled bean instances, so the asynchronous observer can find the socket to write
 * to. The kind of the last frame received on a session is stored in its user properties and
 * decides whether a reply goes out as text or as a packed binary buffer. On close, the session
 * leaves the map and the registry is told to release it.
 */
package ru.melnonor.idp.shell.json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.IDPConfigRemote;
import ru.melnonor.idp.server.shell.json.JsonConnectorsRegistryLocal;
import ru.melnonor.idp.server.shell.json.cdi.JsonShellResponseEvent;
import ru.melnonor.idp.shell.socket.ShellSocketServer;

@Stateless(name="JsonShellWebSocketServer")
@ServerEndpoint("/socket/shell/json")
public class JsonShellWebSocketServer {
    private final static Logger LOGGER = Logger.getLogger("JsonShellWebSocketServer");
     
    @EJB
    private IDPConfigRemote confBean;
    
    @EJB
    private JsonConnectorsRegistryLocal jsonConnectorsRegistry;
    
    @Inject @JsonShellResponseEvent
    private Event<Map<String, String>> jsonShellResponseEvent;
    
    /**
     * Static because stateless bean instances are pooled, and concurrent because open, close and
     * the asynchronous send run on different threads.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    
    @OnOpen
    public void sockOnOpen(Session session, EndpointConfig conf) {
        try {
            // The session is registered before the config lookup, so if the lookup fails, the
            // entry stays until closing the socket brings sockOnClose, which removes it.
            SESSIONS.put(session.getId(), session);
            int timeout = confBean.getInteger("ru.melnonor.idp.shell.timeout");
            // A value of zero or below keeps the container's default idle timeout; for example,
            // 300 seconds becomes 300000 ms.
            if(timeout > 0)
                session.setMaxIdleTimeout(TimeUnit.SECONDS.toMillis(timeout));
        } catch (Exception e) {
            doClose(session);
        }
    }
    
    /**
     * Closes only sessions that are still open, using status 1011 (unexpected condition). An
     * IOException from close is logged and swallowed, so callers carry on.
     */
    private void doClose(Session session) {
        try {
            if (session.isOpen()) {
                LOGGER.log(Level.INFO, "closeOnOpen(): trying to close session {0} due to previous errors", session.getId());
                session.close(new CloseReason(() -> 1011, "Unexpected error"));
                LOGGER.log(Level.INFO, "closeOnOpen(): successfully close session {0}", session.getId());
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "closeOnOpen(): can not close session " + session.getId(), ex);
        }
    }
    
    @OnMessage
    public void sockOnTextMessage(Session session, String msg) {
        LOGGER.log(Level.FINE,"--- sockOnTextMessage msg = \"{0}\" from session {1}", new Object[]{msg, session.getId()});
        // The kind is overwritten on every frame, so the most recent frame decides the reply
        // format in sendShellResponse.
        session.getUserProperties().put("type", "text");
        onMessage(session, msg);
        
    }

    @OnMessage
    public void sockOnBinaryMessage(Session session, byte[] bytes) {
        LOGGER.log(Level.FINE, "--- sockOnBinaryMessage msg length = \"{0}\" from session {1}", new Object[]{bytes.length, session.getId()});
        session.getUserProperties().put("type", "binary");
        onMessage(session, bytes);
    }

    /**
     * The registry answers synchronously with a map. A missing "sessionId" means the session was
     * not accepted, and the socket is closed. Otherwise a non-null "response" is fired as an
     * event. If "sessionId" is present but "response" is null, nothing is sent back.
     */
    public void onMessage(Session session, Object message) {
        Map<String, String> response = jsonConnectorsRegistry.forwardMessage(session.getId(), message);
        String connectionId = response.get("sessionId");
        if (connectionId == null) {
            try {
                session.close();
            } catch (IOException ex) {
                Logger.getLogger(ShellSocketServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (response.get("response") != null) {
            // Delivered to the asynchronous observer sendShellResponse, so this call does not wait
            // for the frame to be written.
            jsonShellResponseEvent.fire(response);
        }
    }

    @OnClose
    public void sockOnClose(Session session, CloseReason reason) {
        LOGGER.log(Level.FINE, "--- sockOnClose close session {0}; close reason: {1}", new Object[]{session.getId(), reason});
        LOGGER.log(Level.INFO, "--- removeSession session {0}; close reason/exception message: {1}; total sessions size = {2}", new Object[]{session.getId(), reason, SESSIONS.size()});
        SESSIONS.remove(session.getId());
        // Released under the same WebSocket session id that forwardMessage was given.
        jsonConnectorsRegistry.closeWsSession(session.getId());
    }

    /**
     * Events with a blank "sessionId" or a null "response" are ignored. The id is looked up in
     * SESSIONS, so it must be a WebSocket session id of this endpoint.
     */
    @Asynchronous
    public void sendShellResponse(@Observes @JsonShellResponseEvent Map<String, String> shellResponseEvent) {
        String sessionId = shellResponseEvent.get("sessionId");
        String response = shellResponseEvent.get("response");
        if (StringUtils.isNotBlank(sessionId) && response != null) {
            Session session = SESSIONS.get(sessionId);
            if (session != null && session.isOpen()) {
                try {
                    String s;
                    // A session whose last frame was binary gets a binary reply packed by the
                    // registry; only "text" selects sendText.
                    if( "text".equals(session.getUserProperties().get("type"))) {
                        session.getBasicRemote().sendText(response);
                        s = response;
                    } else {
                        ByteBuffer bb = jsonConnectorsRegistry.pack(response);
                        session.getBasicRemote().sendBinary(bb);
                        // The hex form is used only for the log line below.
                        s = Utils.bytesToHex(bb.array());
                    }
                    LOGGER.log(Level.FINE, "sendShellResponse(): response is sent. connection id = {0}; idp jsonshell server response = {1}", new Object[]{sessionId, s});
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Could not send response to session id = " + session.getId(), e);
                    // A failed write closes the socket with 1011; the resulting close event then
                    // removes it from the map.
                    doClose(session);
                }
            } else {
                LOGGER.log(Level.SEVERE, "sendShellResponse(): could not find SessionHolder for connection id = {0}", sessionId);
                // The socket is gone or closed, so the registry is told to drop its side of the
                // connection.
                jsonConnectorsRegistry.closeWsSession(sessionId);
            }
        }
    }
    
}
