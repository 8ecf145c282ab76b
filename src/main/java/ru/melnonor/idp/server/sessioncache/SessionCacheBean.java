/*
 * Caches device sessions in two static maps shared by every instance of the bean. SESSION_CACHE
 * holds the current session per imei. OPENED_SESSION_CACHE holds sessions with no disconnect time,
 * keyed by uuid and imei. When a session update meets a cached one, merge decides which session
 * stays current and keeps the opened map in step.
 */
package ru.melnonor.idp.server.sessioncache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.Session;

@LocalBean
@Stateless(name = "SessionCacheBean")
public class SessionCacheBean implements SessionCacheBeanRemote {
    public static final ConcurrentMap<Long, Session> SESSION_CACHE = new ConcurrentHashMap<>();
    public static final ConcurrentMap<SessionImeiKey, Session> OPENED_SESSION_CACHE = new ConcurrentHashMap<>();

    /**
     * Equality uses both uuid and imei, and uuid must be non-null because equals and hashCode
     * dereference it.
     */
    private static class SessionImeiKey {
        private final String uuid;
        private final long imei;

        public SessionImeiKey(String uuid, long imei) {
            this.uuid = uuid;
            this.imei = imei;
        }

        public String getUuid() {
            return uuid;
        }

        public long getImei() {
            return imei;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SessionImeiKey that = (SessionImeiKey) o;

            if (imei != that.imei) return false;
            return uuid.equals(that.uuid);
        }

        @Override
        public int hashCode() {
            int result = uuid.hashCode();
            // Folds the 64-bit imei into an int by XOR of its halves, the same way Long.hashCode
            // does.
            result = 31 * result + (int) (imei ^ (imei >>> 32));
            return result;
        }
    }

    /**
     * When imei has no entry, s is stored as is; an open s is also recorded in the opened cache.
     */
    public Session merge(Long imei, Session s) {
        // An incoming open session is recorded as opened before the current entry is resolved.
        putOpened(imei, s);
        // The remapping function runs only when imei already has an entry: s1 is the cached
        // session and s2 the incoming one.
        return SESSION_CACHE.merge(imei, s, (s1, s2) -> {
            // A different, still-open cached session that connected before the incoming session
            // closed stays current. Example: cached A connected at t=10 and open, incoming B
            // disconnected at t=15, so A is kept and B's opened entry is dropped.
            if (!s1.getUuid().equals(s2.getUuid()) &&
                    s1.getDisconnectedAt() == null &&
                    s2.getDisconnectedAt() != null &&
                    s1.getConnectedAt().before(s2.getDisconnectedAt())) {
                // remove the disconnected session from opened cache
                OPENED_SESSION_CACHE.remove(new SessionImeiKey(s2.getUuid(), imei));
                return s1;
            }
            // When the incoming session is closed, its own opened entry is removed. The
            // latest-connected other open session for this imei becomes current; s2 is used only
            // when none is left.
            if (s2.getDisconnectedAt() != null) {
                AtomicReference<Session> sessionRef = new AtomicReference<>();
                // find active session in opened cache
                OPENED_SESSION_CACHE.entrySet().stream().filter(e -> e.getKey().imei == imei)
                        .forEach(e -> {
                            SessionImeiKey key = e.getKey();
                            Session session = e.getValue();
                            if (key.getUuid().equals(s2.getUuid())) {
                                OPENED_SESSION_CACHE.remove(key);
                            } else if (sessionRef.get() != null) {
                                // in case of multiple active sessions, get the latest one
                                if (sessionRef.get().getConnectedAt().before(session.getConnectedAt())) {
                                    sessionRef.set(session);
                                }
                            } else {
                                sessionRef.set(session);
                            }
                        } );

                if (sessionRef.get() != null) {
                    return sessionRef.get();
                }
            } else {
                // An open incoming session always replaces the cached one.
                putOpened(imei, s2);
            }
            return s2;
        });
    }

    /**
     * Replaces unconditionally, with none of merge's conflict rules.
     */
    public void put(Long imei, Session s) {
        SESSION_CACHE.put(imei, s);
        putOpened(imei, s);
    }

    /**
     * Fills only the current-session map; opened sessions must be loaded through putAllOpened.
     */
    public void putAll(Map<Long, Session> m) {
        SESSION_CACHE.putAll(m);
    }

    /**
     * The key's imei comes from the session's own device, and every session is stored whether or
     * not it has a disconnect time.
     */
    public void putAllOpened(List<Session> sessions) {
        sessions.forEach(s -> {
            Session session = OPENED_SESSION_CACHE.put(new SessionImeiKey(s.getUuid(), s.getImei().getImei()), s);
        });
    }

    public Session get(Long imei) {
        return SESSION_CACHE.get(imei);
    }

    /**
     * A new HashMap holding the same Session objects, so changes to the copy do not touch the
     * cache.
     */
    public Map<Long, Session> getCacheClone() {
        return new HashMap<>(SESSION_CACHE);
    }

    /**
     * Removes the current session and every opened entry for that imei. ConcurrentHashMap
     * iteration tolerates removal while it runs.
     */
    public void removeByImei(long imei) {
        SESSION_CACHE.remove(imei);
        for (Iterator<Map.Entry<SessionImeiKey, Session>> it = OPENED_SESSION_CACHE.entrySet().iterator(); it.hasNext();) {
            Map.Entry<SessionImeiKey, Session> e = it.next();
            if (e.getKey().imei == imei) {
                OPENED_SESSION_CACHE.remove(e.getKey());
            }
        }
    }


    private void putOpened(Long imei, Session s) {
        // Only sessions without a disconnect time go into the opened map.
        if (s.getDisconnectedAt() == null) {
            OPENED_SESSION_CACHE.put(new SessionImeiKey(s.getUuid(), imei), s);
        }
    }

}
