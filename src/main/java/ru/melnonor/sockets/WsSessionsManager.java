/*
 * Tracks open WebSocket sessions per user id in a two-level map supplied by the subclass, mapping
 * each user id to a map from session id to session. putSession adds an entry, and removeSession
 * deletes one and drops users left with no sessions. putCtxAttributes copies the principal's name
 * and the handshake context built by CustomSessionConfigurator into ThreadCtx.
 */
package ru.melnonor.sockets;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import ru.melnonor.util.Maps;
import ru.melnonor.util.ThreadCtx;

public abstract class WsSessionsManager extends WsSessionFinalizer {

    /**
     * A raw map expected to hold Integer keys and Map<String, Session> values; the casts below
     * rely on that.
     */
    protected abstract Map getSessions();

    public void putCtxAttributes(Principal p, EndpointConfig conf, String sessionId) {
        // A null principal is logged and rejected with IllegalArgumentException before anything is
        // put into ThreadCtx.
        if (p == null) {
            getLogger().log(Level.SEVERE, "putCtxAttributes(): for session {0} principal is null!", sessionId);
            throw new IllegalArgumentException();
        }
        getLogger().log(
                Level.INFO,
                "putCtxAttributes(): put username from principal: \"{0}\" for session {1}",
                new Object[]{p.getName(), sessionId}
        );
        ThreadCtx.put("thread-user-name", p.getName());
        final Map<String, Object> requestCtx = (Map<String, Object>) conf.getUserProperties()
                .get(CustomSessionConfigurator.REQUEST_CTX);
        getLogger().log(
                Level.FINE,
                "putCtxAttributes(): for session {0} HTTP session parameters = {1}",
                new Object[]{sessionId, requestCtx}
        );
        // When Maps.isValid rejects the context, only a warning is logged, and the user name stays
        // stored.
        if (Maps.isValid(requestCtx)) {
            requestCtx.forEach((k, v) -> ThreadCtx.put(k, v));
        } else {
            getLogger().log(Level.WARNING, "putCtxAttributes(): can not pass HTTP session parameters");
        }
    }

    public void putSession(Integer userId, Session session) {
        final Map<String, Session> userSessions = (Map<String, Session>)getSessions().compute(
                userId,
                (k, v) -> {
                    // The first session of a user creates its inner ConcurrentHashMap, and a
                    // repeated session id replaces the earlier entry. Doing both inside compute
                    // makes them one step on maps whose compute is atomic, such as
                    // ConcurrentHashMap.
                    final Map<String, Session> m = v != null ? (Map<String, Session>) v : new ConcurrentHashMap<>();
                    m.put(session.getId(), session);
                    return m;
                }
        );
        getLogger().log(
                Level.INFO,
                "--- putSession put session {0} for user {1}; sessionsForUser: {2}; totalSessions: {3}",
                new Object[]{session.getId(), userId, userSessions.size(), getNumTotalSessions()}
        );
    }

    public void removeSession(String sessionId, String reason) {
        // Session ids carry no user, so every user's map is searched, and the first match ends the
        // search.
        for (Iterator<Map.Entry<Integer, Map<String, Session>>> it = getSessions().entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Map<String, Session>> entry = it.next();
            final Map<String, Session> userSessions = entry.getValue();

            final Session removed = userSessions.remove(sessionId);
            if (removed != null) {
                getLogger().log(
                        Level.INFO,
                        "--- removeSession session {0} for user {1} removed; close reason/exception message: {2}; userSessions size = {3}",
                        new Object[]{sessionId, entry.getKey(), reason, userSessions.size()}
                );
                if (userSessions.isEmpty()) {
                    getLogger().log(Level.INFO, "--- removeSession removing user {0}", entry.getKey());
                    // Emptiness is checked again inside computeIfPresent, and returning null
                    // removes the key, so a session added for this user after the isEmpty check is
                    // kept.
                    getSessions().computeIfPresent(entry.getKey(), (k, v) -> ((Map) v).isEmpty() ? null : v);
                }
                return;
            }
        }
        // Reached when no user holds the session id, for example on a second removal of the same
        // id.
        getLogger().log(Level.WARNING, "--- removeSession session {0} does not contains in sessions map", new Object[]{sessionId});
    }

    public Session getSession(String sessionId) {
        return null;
    }

    /**
     * Sums the inner map sizes across all users, so users with 2 and 1 sessions give 3; the result
     * is only logged.
     */
    private int getNumTotalSessions() {
        return getSessions().values().stream()
                .mapToInt(userSessions -> ((Map) userSessions).size())
                .sum();
    }


}
