/*
 * Closes WebSocket sessions and logs close failures through the subclass's logger instead of
 * throwing them.
 */
package ru.melnonor.sockets;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

public abstract class WsSessionFinalizer {

    protected abstract Logger getLogger();

    public void closeSession(Session session) {
        try {
            // A null or already closed session is skipped without error.
            if (session != null && session.isOpen()) {
                session.close();
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "closeSession(): can not close session " + session.getId(), e);
        }
    }

    public void closeOnOpen(Session session, Exception e) {
        // The id is read before closing so the log lines can still name the session; session must
        // not be null here.
        final String sessionId = session.getId();
        getLogger().log(Level.SEVERE, "closeOnOpen(): can not register socket session: " + sessionId, e);
        try {
            if (session.isOpen()) {
                getLogger().log(Level.INFO, "closeOnOpen(): trying to close session " + sessionId + " due to previous errors");
                // Closes with code 4010 and the reason Unauthorized rather than a normal closure.
                session.close(CustomSessionConfigurator.UNAUTHORIZED_REASON);
                getLogger().log(Level.INFO, "closeOnOpen(): successfully close session " + sessionId);
            }
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "closeOnOpen(): can not close session " + sessionId, ex);
        }
    }

}
