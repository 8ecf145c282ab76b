/*
 * Relays binary frames between WebSocket clients and a shell client bean. Opening a socket asks
 * the bean for a connection id, binary frames are passed to the bean under that id, and responses
 * come back as CDI events tagged "con_uuid", which are written to the socket holding that id. A
 * static map from WebSocket session id to a holder pairing connection id and session is shared by
 * every pooled instance and by the asynchronous observer. A failure on open, on forwarding or on
 * writing removes the map entry, closes the bean connection and closes the socket through a
 * sessions manager. Text frames are only logged.
 */
package ru.melnonor.idp.shell.socket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.enterprise.event.Observes;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.IDPConfigRemote;
import ru.melnonor.idp.server.shell.ShellClientBeanLocal;
import ru.melnonor.idp.server.shell.cdi.ShellResponseEvent;
import ru.melnonor.sockets.WsSessionsManager;
import ru.melnonor.util.ThreadCtx;

/**
 * Серверная часть сокет-соединения оболочки
 */
@Stateless(name="ShellSocketServer")
@ServerEndpoint("/socket/shell")
public class ShellSocketServer {
    private final static Logger LOGGER = Logger.getLogger("ShellSocketServer");
    
    /**
     * Ties the connection id from shellClientBean.connect() to its socket; both fields are final,
     * so a new id means a new holder.
     */
    private static class SessionHolder {
        private final String connectionId;
        private final Session session;
        public SessionHolder(String connectionId, Session session) {
            this.connectionId = connectionId;
            this.session = session;
        }
    }
    
    /**
     * Keyed by WebSocket session id; finding an entry by connection id needs the scan in
     * sendShellResponse.
     */
    private static final Map<String, SessionHolder> SESSIONS = new ConcurrentHashMap<>();
    
    /**
     * Supplies the closing helpers used below. This subclass exposes the logger and map and leaves
     * putSession and removeSession empty, because entries are added in sockOnOpen and removed by
     * the private removeSession.
     */
    private static final WsSessionsManager SESSIONS_MANAGER = new WsSessionsManager() {

        @Override
        protected Logger getLogger() {
            return LOGGER;
        }

        @Override
        protected Map<String, SessionHolder> getSessions() {
            return SESSIONS;
        }

        @Override
        public void putSession(Integer userId, Session session) {
            // для ShellSocketServer не используется
        }

        @Override
        public void removeSession(String sessionId, String reason) {
        }

        // A null principal is logged and rejected with IllegalArgumentException; otherwise the
        // principal's name is put into the thread context under "thread-user-name".
        @Override
        public void putCtxAttributes(Principal principal, EndpointConfig config, String sessionId) {
            if(principal==null) {
                getLogger().log(Level.SEVERE, "putCtxAttributes(): for session {0} principal is null!", sessionId);
                throw new IllegalArgumentException();
            } else {
                getLogger().log(Level.INFO, "putCtxAttributes(): put username from principal: \"{0}\" for session {1}", new Object[]{principal.getName(), sessionId});
                ThreadCtx.put("thread-user-name", principal.getName());
            }
        }
        
    };
    
    @EJB
    private IDPConfigRemote confBean;
    
    @EJB
    private ShellClientBeanLocal shellClientBean;
    
    /**
     * Обработчик создания (открытия) сессии
     * @param session сессия
     */
    @OnOpen
    public void sockOnOpen(Session session) {
        try {
            // регистрируем соединение у себя
            SESSIONS.put(session.getId(), new SessionHolder(shellClientBean.connect(), session));
            int timeout = confBean.getInteger("ru.melnonor.idp.shell.timeout");
            if(timeout > 0) {
                session.setMaxIdleTimeout(TimeUnit.SECONDS.toMillis(timeout));
            }
        } catch (Exception e) {
            // If the timeout lookup fails after the put, this closes the bean connection before
            // closeOnOpen closes the socket.
            removeSession(session.getId(), e.getMessage());
            SESSIONS_MANAGER.closeOnOpen(session, e);
        } finally {
            // Runs on success and failure alike, so the thread context is cleared before the
            // container thread is reused.
            ThreadCtx.cleanupCtx();
        }
    }
    
    /**
     * Обработчик закрытия сессии
     * @param session сессия
     * @param reason причина закрытия сессии
     */
    @OnClose
    public void sockOnClose(Session session, CloseReason reason) {
        LOGGER.log(Level.FINE, "--- sockOnClose close session {0}; close reason: {1}", new Object[]{session.getId(), reason});
        // The reason is used only for the log line.
        removeSession(session.getId(), reason.toString());
    }
    
    /**
     * Обработчик ошибок сокета
     * @param session сессия, на которой произошла ошибка
     * @param t объект, описывающий ошибку
     */
    @OnError
    public void sockOnError(Session session, Throwable t) {
        // IllegalStateException is ignored completely: the entry stays in the map and the socket
        // stays open.
        if (!(t instanceof IllegalStateException)) { // IllegalStateException не обрабатываем
            LOGGER.log(Level.FINE, "--- sockOnError session {0}; Throwable = {1}", new Object[]{session.getId(), t});
            removeSession(session.getId(), t.getMessage());
            SESSIONS_MANAGER.closeSession(session);
        }
    }
    
    /**
     * Обработчик текстовых сообщений в сессии.
     * Текстовые сообщения не обрабатываются, только записываются в лог
     * @param session сессия
     * @param msg текстовое сообщение
     */
    @OnMessage
    public void sockOnTextMessage(Session session, String msg) {
        LOGGER.log(Level.FINE,"--- sockOnTextMessage msg = \"{0}\" from session {1}", new Object[]{msg, session.getId()});
    }
    
    /**
     * Обработчик бинарных сообщений в сессии
     * @param session сессия
     * @param bytes сообщение в виде массива байт
     */
    @OnMessage
    public void sockOnBinaryMessage(Session session, byte[] bytes) {
        LOGGER.log(Level.FINE,"--- sockOnBinaryMessage msg = {0} from session {1}", new Object[]{Utils.bytesToHex(bytes), session.getId()});
        String connectionId = null;
        String message = "Undefined connection id for session id = " + session.getId();
        // A missing holder (open failed or already removed) or a blank id falls through to removal
        // and close with the default message.
        SessionHolder holder = SESSIONS.get(session.getId());
        if(holder!=null)
            connectionId = holder.connectionId;
        if(StringUtils.isNotBlank(connectionId)) {
            try {
                shellClientBean.sendMessage(connectionId, bytes);
                // Returning here skips the cleanup below, so only failures reach it.
                return;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"--- sockOnBinaryMessage error write msg = \"{0}\" from session {1}\n{2}", new Object[]{Utils.bytesToHex(bytes), session.getId(), e});
                message = "Exception while write message to session id = " + session.getId() + ": " + e.getMessage();
            } 
        }
        removeSession(session.getId(), message);
        SESSIONS_MANAGER.closeSession(session);
    }

    /**
     * Асинхронная отправка ответа клиенту на сессии
     * @param shellResponseEvent ответ, сформированный сервером
     */
    @Asynchronous
    public void sendShellResponse(@Observes @ShellResponseEvent Map<String, Object> shellResponseEvent) {
        // The casts require a String under "con_uuid" and a byte[] under "response"; other types
        // throw ClassCastException.
        String connectionId = (String) shellResponseEvent.get("con_uuid");
        byte [] resp = (byte[]) shellResponseEvent.get("response");
        LOGGER.log(Level.FINE, "sendShellResponse(): connection id = {0}; idp shell server response = {1}", new Object[]{connectionId, Utils.bytesToHex(resp)});
        if(StringUtils.isNotBlank(connectionId) && resp != null) {
            // Linear scan over all holders. If two holders shared an id, the first one the stream
            // meets would get the response.
            SessionHolder holder = SESSIONS.entrySet().stream().filter((e) -> (connectionId.equals(e.getValue().connectionId))).
                findFirst().map(Map.Entry::getValue).orElse(null);
            if(holder != null) {
                Session session = holder.session;
                // For a closed session, the response is dropped without logging, and the entry
                // stays until sockOnClose.
                if(session!=null && session.isOpen()){
                    ByteBuffer buffer = ByteBuffer.wrap(resp);
                    try {
                        session.getBasicRemote().sendBinary(buffer);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE,"Could not send response to session id = " + session.getId(), e);
                        removeSession(session.getId(), "Fail to send response: " + e.getMessage());
                        SESSIONS_MANAGER.closeSession(session);
                    }
                }
            } else
                LOGGER.log(Level.SEVERE, "sendShellResponse(): could not find SessionHolder for connection id = " + connectionId);
        }
    }

    /**
     * ConcurrentHashMap.remove hands the holder to only one caller, so when close, error and a
     * failed send race, closeConnection runs once per entry. The size is logged before the
     * removal.
     */
    private void removeSession(String sessionId, final String reason) {
        LOGGER.log(Level.INFO, "--- removeSession session {0}; close reason/exception message: {1}; total sessions size = {2}", new Object[]{sessionId, reason, SESSIONS.size()});
        SessionHolder holder = SESSIONS.remove(sessionId);
        if(holder!=null)
            shellClientBean.closeConnection(holder.connectionId);
    }
    
}
