/*
 * Reads and maintains the connection sessions of objects (keyed by imei) on connectors:
 * time-window and latest-session lookups, snapshots of open and most recent sessions, and several
 * delete and close paths. Most JPQL reads bypass the shared cache and refresh from the database.
 * The native-query methods build lightweight Session objects that hold only selected columns, with
 * stub Obj and Connector instances made from ids. getLastSessionsMapped rewrites the session_cache
 * table as scratch space on every call. eraseTill removes only sessions that have no packet dumps.
 */
package ru.melnonor.idp.facades;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.Session;

@Stateless
public class SessionFacade extends AbstractFacade<Session> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;
    /**
     * Used by deleteAll to remove a session's packet dumps before the session itself.
     */
    @EJB
    private PacketDumpFacade packetDumpFacade;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public SessionFacade() {
        super(Session.class);
    }
 
    /**
     * Все объекты, у которых есть сессии на указанных коннекторах
     */
    public List<Obj> uniqImei(Collection<Connector> connIds) {
        // Returns at once for an empty collection, so the query's IN clause is never bound to an
        // empty list.
        if (connIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Selects the imei relation of each session whose connector is in the given collection,
        // with duplicates dropped by distinct.
        return getEntityManager()
                .createQuery("select distinct s.imei from Session s where s.connectorId in :cons", Obj.class)
                .setParameter("cons", connIds)
                .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                .setHint(QueryHints.REFRESH, HintValues.TRUE)
                .getResultList();
    }

    /**
     * Newest session by connection time for the object, or null when it has none. This query
     * carries no cache hints, so the result may come from the persistence cache.
     */
    public Session lastForImei(long imei) {
        List<Session> l = getEntityManager()
                .createQuery("select s from Session s where s.objImei = :imei order by s.connectedAt desc", Session.class)
                .setParameter("imei", imei)
                .setMaxResults(1)
                .getResultList();

        // setMaxResults(1) limits the list to zero or one element, and an empty list maps to null.
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Newest session that has already been closed, ranked by disconnection time. Open sessions are
     * excluded by the null check. It returns null when no session has been closed.
     */
    public Session lastInactiveForImei(long imei) {
        List<Session> l = getEntityManager()
                .createQuery("select s from Session s where s.objImei = :imei and s.disconnectedAt is not null order by s.disconnectedAt desc", Session.class)
                .setParameter("imei", imei)
                .setMaxResults(1)
                .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                .getResultList();

        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Returns session uuids, ordered by connection time, for sessions that overlap the window
     * from..to. A session qualifies if it connected in the window, disconnected in the window,
     * spans the whole window, or connected before the window and is still open. For example, with
     * a window of 10:00–12:00, a session from 09:00 to 11:00 matches on disconnectedAt, one from
     * 08:00 to 13:00 matches the third clause, and an open one from 08:00 matches the last.
     * BETWEEN includes both ends.
     */
    public List<String> forImei(long imei, Date from, Date to) {
        return getEntityManager().createQuery("select s.uuid from Session s where "
                                                      + "s.objImei = :imei and ("
                                                      + "(s.connectedAt   between :from and :to) or "
                                                      + "(s.disconnectedAt between :from and :to) or "
                                                      + "(s.connectedAt < :from and s.disconnectedAt > :to) or "
                                                      + "(s.connectedAt < :from and s.disconnectedAt is null)"
                                                      + ") order by s.connectedAt", String.class)
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .setParameter("imei", imei)
                        .setParameter("from", from)
                        .setParameter("to", to)
                        .getResultList();
    }

    /**
     * Binds the Connector entity itself to connectorId and returns every session on that
     * connector, read without the cache.
     */
    public List<Session> forConnector(Connector c) {
        return getEntityManager().createQuery("select s from Session s where s.connectorId = :cid", Session.class)
                        .setParameter("cid", c)
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .getResultList();
    }

    /**
     * Up to n sessions for the object, newest connection first, read without the cache.
     */
    public List<Session> lastNForImei(long imei, int n) {
        return getEntityManager()
                .createQuery("select s from Session s where s.objImei = :imei order by s.connectedAt desc", Session.class)
                .setParameter("imei", imei)
                .setMaxResults(n)
                //no cache
                .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                .setHint(QueryHints.REFRESH, HintValues.TRUE)
                .getResultList();
    }
    
    /**
     * Builds a map from imei to the session with that object's latest connected_at. The map is
     * built from native rows, not from managed entities. The delete and insert run in the invoking
     * transaction.
     */
    public Map<Long, Session> getLastSessionsMapped() {
        // Empties the scratch table so that only this call's maxima are joined below.
        getEntityManager().createNativeQuery("delete from session_cache").executeUpdate();
        // Stores one row per imei holding its greatest connected_at.
        getEntityManager().createNativeQuery("insert into session_cache (connected_at, imei) "
                                                     + "(select max(connected_at), imei from sessions group by imei)").executeUpdate();
        // Joining back on both imei and connected_at picks the full session row that carries each
        // maximum.
        List<Object[]> l = getEntityManager().createNativeQuery(""
                                                                        + "select distinct s.uuid, s.connected_at, s.disconnected_at, s.connector_id, s.imei "
                                                                        + "from sessions s "
                                                                        + "inner join session_cache sc on s.connected_at = sc.connected_at and s.imei = sc.imei")
                        .getResultList();
        // If two sessions of one imei share the same latest connected_at, both rows arrive. The
        // one put last wins, and native row order is not fixed.
        Map<Long, Session> m = new ConcurrentHashMap<>();
        l.forEach(oo -> {
            // The casts expect the driver to return imei as Long and connector_id as Integer; any
            // other column type throws ClassCastException here.
            Long imei = (Long) oo[4];
            Session s = new Session((String) oo[0]);
            s.setImei(new Obj(imei));
            s.setConnectedAt((Date) oo[1]);
            s.setDisconnectedAt((Date) oo[2]);
            s.setConnectorId(new Connector((Integer) oo[3]));
            m.put(imei, s);
        });
        return m;
    }

    /**
     * Snapshot of all sessions with no disconnection time, built from native rows. disconnectedAt
     * is left unset on each returned object, since the query does not select it.
     */
    public List<Session> getOpenedSessions() {
        List<Object[]> l = getEntityManager().createNativeQuery("select s.uuid, s.imei, s.connected_at, s.connector_id from sessions s where s.disconnected_at is null")
                        .getResultList();
        List<Session> sessions = new ArrayList<>(l.size());
        l.forEach(oo -> {
            Session s = new Session((String) oo[0]);
            s.setImei(new Obj((Long) oo[1]));
            s.setConnectedAt((Date) oo[2]);
            s.setConnectorId(new Connector((Integer) oo[3]));
            sessions.add(s);
        });
        return sessions;
    }

    /**
     * #imei is EclipseLink's named-parameter syntax for native queries. The count is the size of
     * the fetched list of rows, one per open session of the object.
     */
    public int getOpenedSessionsCount(long imei) {
        return getEntityManager().createNativeQuery("select 1 from sessions s where s.imei = #imei and s.disconnected_at is null")
                        .setParameter("imei", imei)
                        .getResultList().size();
    }

    /**
     * Iterates over a copy of the argument. A null packet dump collection is treated as empty,
     * both when its dumps are removed and when it is cleared. The dumps are removed before the
     * session itself.
     */
    public void deleteAll(Collection<Session> entities) {
        new ArrayList<>(entities).forEach(s -> {
            packetDumpFacade.removeAll(Optional.ofNullable(s.getPacketDumpCollection()).orElse(Collections.emptyList()));
            Optional.ofNullable(s.getPacketDumpCollection()).orElse(Collections.emptyList()).clear();
            remove(s);
        });
    }

    /**
     * Deletes at most 5,000 old closed sessions per call and returns how many it removed.
     */
    public int eraseTill(Instant threshold) {
        // Both times must be at or before the threshold. An open session has a null
        // disconnectedAt, which never satisfies the comparison, so open sessions are never picked.
        List<String> l = getEntityManager().createQuery(""
                                                                + "select  s.uuid  "
                                                                + "from Session s "
                                                                + " where s.connectedAt  <= :threshold "
                                                                + " and s.disconnectedAt <= :threshold "
                                                                + " order by s.connectedAt", String.class)
                        .setParameter("threshold", Date.from(threshold))
                        .setMaxResults(5_000)
                        .getResultList();

        //удаляются только сессии без пакетов
        Predicate<? super String> emptySessionPredicate = uuid -> getEntityManager().createQuery("select 1 from PacketDump pd where pd.session.uuid = :uuid")
                        .setParameter("uuid", uuid)
                        .setMaxResults(1)
                        .getResultList().isEmpty();

        // peek counts each uuid that passes the filter just before it is removed. For example, if
        // 5,000 uuids are selected and 3 have packet dumps, the call returns 4,997.
        AtomicInteger count = new AtomicInteger(0);
        // Each candidate costs one extra query to look for a packet dump. Removal goes through a
        // reference, so the session is not loaded in full.
        l.stream()
                .filter(emptySessionPredicate)
                .peek(x -> count.incrementAndGet())
                .forEach(uuid -> this.remove(getReference(uuid)));
        return count.get();
    }

    /**
     * Поставить disconnected_at на всех открытых сессиях
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void closeOpenedSessions() {
        // Single time stamp written to every session closed by this call.
        Date d = new Date();
        // Finds the earliest connection time among open sessions, so the second update below
        // matches every open session whose connected_at is not null.
        List<Date> l = getEntityManager().createQuery("select s.connectedAt from Session s where s.disconnectedAt is null order by s.connectedAt", Date.class)
                        .setMaxResults(1)
                        .getResultList();
        // This branch is taken when the query found no open session row.
        if (l.isEmpty()) {
            getEntityManager()
                    .createNativeQuery("update sessions set disconnected_at = #d where (disconnected_at is null)")
                    .setParameter("d", d)
                    .executeUpdate();
        } else {
            getEntityManager()
                    .createNativeQuery("update sessions set disconnected_at = #d where (disconnected_at is null) and connected_at >= #maxDate")
                    .setParameter("d", d)
                    .setParameter("maxDate", l.get(0))
                    .executeUpdate();
        }
    }

}
