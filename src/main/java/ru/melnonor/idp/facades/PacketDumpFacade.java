/*
 * Stores and reads packet dumps, each linked to a device Session, plus a dump_info table that
 * indexes dumps by IMEI, device time and a dump type. Writers persist dumps and dump_info rows in
 * their own transactions. Readers page forward by dump id for a source connector, or for an IMEI
 * from a dump id or a time, or page back from an id; another method trims old dumps in id-ordered
 * batches. findGreaterFor1 and findGreaterForOld also record the last scanned id for a connector
 * pair through LastPacketFacade. Many reads use EclipseLink hints that skip the shared cache and
 * refresh from the database.
 */
package ru.melnonor.idp.facades;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.entities.RouteTablePK;
import ru.melnonor.idp.entities.Session;

@Stateless
public class PacketDumpFacade extends AbstractFacade<PacketDump> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @EJB
    private SessionFacade sessionFacade;

    @EJB
    private LastPacketFacade lastPacketFacade;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public PacketDumpFacade() {
        super(PacketDump.class);
    }

    /**
     * Smallest dump id, or null when no dumps exist.
     */
    public Long findFirstId() {
        List<Long> list = getEntityManager().createQuery("select pd.id from PacketDump pd order by pd.id", Long.class)
          .setMaxResults(1)
          .setHint("eclipselink.read-only", "True")
          .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Smallest dump_info id, found by native SQL with LIMIT, or null when the table is empty.
     */
    public Long findFirstDumpInfo() {
        List<Long> list = getEntityManager().createNativeQuery("select id from dump_info order by id limit 1")
          .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns up to maxRes dumps with ids below id, newest first: id 100 with maxRes 3 gives 99,
     * 98 and 97 if those exist.
     */
    public List<PacketDump> findPrevious(long id, int maxRes) {
        return getEntityManager().createQuery("select pd from PacketDump pd where pd.id < :id order by pd.id desc", PacketDump.class)
          .setParameter("id", id)
          .setMaxResults(maxRes)
          .getResultList();
    }

    /**
     * Looks first at the latest session of imei. If that session alone holds ten dumps, those are
     * returned. Otherwise the query is repeated over the last ten sessions and their ten newest
     * dumps are returned. If there are no sessions, the first, shorter result is returned.
     */
    public List<PacketDump> findLastFor(Long imei) {

        Session last = sessionFacade.lastForImei(imei);

        List<PacketDump> l = getEntityManager().createQuery("select pd from PacketDump pd where pd.session = :session order by pd.id desc", PacketDump.class)
          .setParameter("session", last)
          .setMaxResults(10)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList();
        // Ten is both the page size and the mark for enough: a full page from the latest session
        // needs no second query.
        if (l.size() == 10) {
            return l;
        }

        List<Session> ls = sessionFacade.lastNForImei(imei, 10);
        if (ls.isEmpty()) {
            return l;
        }

        l = getEntityManager().createQuery("select pd from PacketDump pd where pd.session in :sessions order by pd.id desc", PacketDump.class)
          .setParameter("sessions", ls)
          .setMaxResults(10)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList();

        return l;
    }

    public Date eraseTill(Instant threshold, int batchSize) {

        // Takes up to batchSize of the lowest dump ids whose dumpTs is at or before threshold. It
        // then deletes by id range from the first of those ids to the last.
        List<Long> l = getEntityManager().createQuery("select  pd.id "
                                        + " from PacketDump pd"
                                        + " where pd.dumpTs <= :threshold "
                                        + " order by pd.id"
                                 , Long.class)
          .setParameter("threshold", Date.from(threshold))
          .setMaxResults(batchSize)
          .getResultList();

        // Stays null when no dump is at or before the threshold, so a null return means nothing
        // was deleted.
        Date last = null;

        if (!l.isEmpty()) {

            Long minId = l.get(0);
            Long maxId = l.get(l.size()-1);

            // The timestamp is read before the delete, since the row is gone afterwards.
            last = findReadOnly(maxId).getDumpTs();

            // A bulk JPQL delete bypasses the persistence context and entity callbacks.
            getEntityManager().createQuery("delete from PacketDump pd where pd.id between :minId and :maxId")
              .setParameter("minId", minId)
              .setParameter("maxId", maxId)
              .executeUpdate();
        }

        return last;
    }

    /**
     * Returns dumps after pid whose session belongs to connector cidFrom, oldest id first, at most
     * maxResults of them. setMaxResults unboxes maxResults, so it must not be null. cidTo only
     * appears in the log, and nothing is saved through LastPacketFacade here.
     */
    public List<PacketDump> findGreaterFor(int cidFrom, int cidTo, long pid, Integer maxResults) {
        List<PacketDump> ret = getEntityManager().createQuery("select p "
                                                          + " from PacketDump p"
                                                          + "       inner join p.session s"
                                                          + " where s.idConnector = :cid"
                                                          + " and p.id > :pid"
                                                          + " order by p.id"
                                          , PacketDump.class)
          .setParameter("pid", pid)
          .setParameter("cid", cidFrom)
          .setMaxResults(maxResults)
          .getResultList();

        Logger.getLogger(getClass().getName()).log(Level.FINE,  "!!!!!!!! ({0} -> {1}) maxPid: {2} read from db on this step: {3}", new Object[] { cidFrom, cidTo, pid, ret.size() });

        return ret;
    }

    /**
     * Finds the first dump at or after pid and uses its dumpTs to choose the sessions of connector
     * cidFrom that are still open or that closed no earlier than that time. For each session in
     * disconnectedAt order, it pages through native id queries upward from pid and loads each dump
     * read-only. A session's scan stops when that session runs out of dumps or when maxResults
     * dumps have been collected.
     */
    public List<PacketDump> findGreaterFor1(int cidFrom, int cidTo, long pid, Integer maxResults) {

        Logger.getLogger(getClass().getName()).fine("--------------- findGreaterFor. cidFrom: " + cidFrom + " pid: " + pid + " maxRes: " + maxResults);

        // Passing pid - 1 makes the lookup include pid itself. If no dump exists at or above pid,
        // there is nothing to return.
        PacketDump p = findFirstGreater(pid - 1);
        long oldPid  = pid;
        if (p == null) {
            return Collections.emptyList();
        }

        List<String> uuids = getEntityManager().createQuery("select s.uuid "
                                                   + " from Session s"
                                                   + "  where (s.disconnectedAt is null or s.disconnectedAt >= :pts)"
                                                   + "  and s.idConnector = :cid"
                                                   + " order by s.disconnectedAt"
                                                 , String.class)
          .setParameter("pts", p.getDumpTs())
          .setParameter("cid", cidFrom)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList();

        if (uuids.isEmpty()) {
            return Collections.emptyList();
        }

        Logger.getLogger(getClass().getName()).fine("!!!!!!!! READ SESSION UUIDS: " + uuids.size());

        List<PacketDump> ret = new ArrayList<>();

        // maxResults caps each page, not the total. With maxResults 10, ret holding 8 and a 10-row
        // page, ret reaches 18 before the check stops the scan.
        String qs = "select id from packet_dumps where id > #pid and session_uuid = #suid order by id";
        if (maxResults != null) {
            qs += " limit " + maxResults;
        }

        Query q = getEntityManager().createNativeQuery(qs);

        // pid0 keeps the caller's start so that each session is scanned from it; after the loop,
        // pid holds the value reached in the last session scanned.
        long pid0 = pid;
        for (String suid: uuids) {
            pid = pid0;
            do {
                Logger.getLogger(getClass().getName()).fine("NEW ### PID: " + pid + " suid: " + suid);

                List<Long> res = q.setParameter("pid", pid).setParameter("suid", suid).getResultList();

                if (!res.isEmpty()) {

                    // A lookup that throws skips only its own dump; pid advances past the whole page.
                    for (Long oo: res) {
                        try {
                            ret.add(findReadOnly(oo));
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).info("DEBUG findGreaterFor error: " + ex.getMessage());
                        }
                    }
                    // The next page starts after the last id of this page, since ids come back in
                    // ascending order.
                    pid = res.get(res.size() - 1);
                }

                // An empty page ends the current session. A filled quota also ends it, and the
                // check after this loop then stops the loop over sessions.
                if (res.size() <= 0 || (maxResults != null && ret.size() >= maxResults)) break;

            } while (true);
            if (maxResults != null && ret.size() >= maxResults) break;
        }

        // ret can be empty while pid has moved only when ids were found but every findReadOnly
        // lookup threw.
        if (0 == ret.size() && oldPid != pid) {
            //not save the pid if returned result list was not empty

            lastPacketFacade.save(cidFrom, cidTo, pid);
            lastPacketFacade.flush();

            Logger.getLogger(getClass().getName()).fine("### update last_packet cidFrom:" + cidFrom + ", cidTo:" + cidTo + ", pid:" + pid);
        }

        Logger.getLogger(getClass().getName()).fine("### ret.size : " + ret.size());
        return ret;
    }

    /**
     * Same contract as findGreaterFor1, but sessions are matched through connectorId.id and pages
     * are read from all dumps after pid regardless of session. Those pages are then filtered in
     * memory against the session uuid list, and the scan continues until the table runs out or
     * enough dumps match.
     */
    public List<PacketDump> findGreaterForOld(int cidFrom, int cidTo, long pid, Integer maxResults) {

        Logger.getLogger(getClass().getName()).fine("--------------- findGreaterFor. cid: " + cidFrom + " pid: " + pid + " maxRes: " + maxResults);

        PacketDump p = findFirstGreater(pid - 1);
        long oldPid  = pid;
        if (p == null) {
            return Collections.emptyList();
        }

        List<String> uuids = getEntityManager().createQuery("select s.uuid "
                                                   + " from Session s"
                                                   + "  where (s.disconnectedAt >= :pts or s.disconnectedAt is null)"
                                                   + "  and s.connectorId.id = :cid"
                                                 , String.class)
          .setParameter("pts", p.getDumpTs())
          .setParameter("cid", cidFrom)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList();

        if (uuids.isEmpty()) {
            return Collections.emptyList();
        }

        Logger.getLogger(getClass().getName()).fine("!!!!!!!! READ SESSION UUIDS: " + uuids.size());

        List<PacketDump> ret = new ArrayList<>();

        // Untyped JPQL query over all dumps. maxResults caps each page, and because of the
        // in-memory filter a page can add fewer dumps than it read.
        Query q = getEntityManager().createQuery("select p "
                                         + " from PacketDump p"
                                         + " where p.id > :pid"
                                         + " order by p.id"
                                );

        q.setHint("eclipselink.read-only", "True")
         .setHint("eclipselink.cache-usage", "DoNotCheckCache")
         .setHint("eclipselink.refresh",  "True");

        if (maxResults != null) {
            q.setMaxResults(maxResults);
        }

        do {
            Logger.getLogger(getClass().getName()).fine("### PID: " + pid);

            List<PacketDump> res = q.setParameter("pid", pid).getResultList();

            if (!res.isEmpty()) {

                for (PacketDump oo: res) {
                    try {
                        // uuids is a List, so each check scans it linearly. A dump with no session
                        // throws here; the catch below then skips that dump alone.
                        if (uuids.contains(oo.getSession().getUuid())) {
                            ret.add(oo);
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).info("DEBUG findGreaterFor error: " + ex.getMessage());
                    }
                }
                // The last dump of each page sets the next lower bound, whether or not it matched.
                pid = res.get(res.size() - 1).getId();
            }

            if (res.size() <= 0 || (maxResults != null && ret.size() >= maxResults)) break;

        } while (true);

        // Here an empty ret with a moved pid means dumps after pid were scanned but none belonged
        // to the chosen sessions, so the saved pid records how far the scan got.
        if (0 == ret.size() && oldPid != pid) {
            //not save the pid if returned result list was not empty

            lastPacketFacade.save(cidFrom, cidTo, pid);
            lastPacketFacade.flush();

            Logger.getLogger(getClass().getName()).fine("### update last_packet cidFrom:" + cidFrom + ", cidTo:" + cidTo + ", pid:" + pid);
        }

        Logger.getLogger(getClass().getName()).fine("### ret.size : " + ret.size());
        return ret;
    }

    /**
     * Collects the sessions of imei that are open or closed at or after from, mapping each uuid to
     * its connector id. It then returns dumps from those sessions with dumpTs after from, in id
     * order, at most maxResults, which must not be null. Each returned dump gets a RouteTablePK of
     * its session's connector id and receiverId.
     */
    public List<PacketDump> findGreaterForImei(int receiverId, Long imei, Date from, Integer maxResults) {

        List<Object[]> sl = getEntityManager().createQuery("select s.uuid, s.connectorId.id "
                                                   + " from Session s"
                                                   + "  where (s.disconnectedAt >= :from or s.disconnectedAt is null)"
                                                   + "  and s.imei.imei = :imei"
                                                 , Object[].class)
          .setParameter("from", from)
          .setParameter("imei", imei)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList();

        if (sl.isEmpty()) {
            return Collections.emptyList();
        }

        // toMap throws IllegalStateException if a uuid appears twice, and NullPointerException if
        // a session has a null connector id.
        Map<String, Integer> m = sl.stream().collect(Collectors.toMap(oo -> (String) oo[0], oo -> (Integer) oo[1]));

        return getEntityManager().createQuery("select pd, pd.session.uuid"
                                         + " from PacketDump pd where pd.dumpTs > :from and pd.session.uuid in :uuids"
                                         + " order by pd.id"
                                 , Object[].class)
          .setParameter("from", from)
          .setParameter("uuids", new ArrayList<>(m.keySet()))
          .setMaxResults(maxResults)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList().stream().map(oo -> {
                    PacketDump pd = (PacketDump) oo[0];
                    // The second selected column is the dump's session uuid, which is used to look
                    // up that session's connector id in the map.
                    pd.setRouteTablePK(new RouteTablePK(m.get((String) oo[1]), receiverId));
                    return pd;
          })
          .collect(Collectors.toList());
    }

    /**
     * Same as the Date overload, but the time bound is the dumpTs of dump pid and returned dumps
     * must have ids above pid. An unknown pid returns an empty list.
     */
    public List<PacketDump> findGreaterForImei(int receiverId, Long imei, Long pid, Integer maxResults) {

        PacketDump p = find(pid);

        if (p == null) {
            return Collections.emptyList();
        }

        List<Object[]> sl = getEntityManager().createQuery("select s.uuid, s.connectorId.id "
                                                   + " from Session s"
                                                   + "  where (s.disconnectedAt >= :from or s.disconnectedAt is null)"
                                                   + "  and s.imei.imei = :imei"
                                                 , Object[].class)
          .setParameter("from", p.getDumpTs())
          .setParameter("imei", imei)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList();

        if (sl.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> m = sl.stream().collect(Collectors.toMap(oo -> (String) oo[0], oo -> (Integer) oo[1]));

        return getEntityManager().createQuery("select pd, pd.session.uuid"
                                         + " from PacketDump pd where pd.id > :pid and pd.session.uuid in :uuids"
                                         + " order by pd.id"
                                 , Object[].class)
          .setParameter("pid", pid)
          .setParameter("uuids", new ArrayList<>(m.keySet()))
          .setMaxResults(maxResults)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .getResultList().stream().map(oo -> {
                    PacketDump pd = (PacketDump) oo[0];
                    pd.setRouteTablePK(new RouteTablePK(m.get((String) oo[1]), receiverId));
                    return pd;
          })
          .collect(Collectors.toList());
    }

    /**
     * dump_info picks the ids by imei and by an inclusive device-time range, and the outer native
     * query maps the whole packet_dumps rows to PacketDump, newest id first. A dump with no
     * dump_info row is never returned.
     */
    public List<PacketDump> findForImei(Long imei, Date from, Date to) {
        return getEntityManager().createNativeQuery("select * from packet_dumps where id in "
                                                + "(select id from dump_info"
                                                + " where imei = #imei"
                                                + " and device_ts >= #from"
                                                + " and device_ts <= #to)"
                                                + " order by id desc"
                                          , PacketDump.class)
          .setParameter("imei", imei)
          .setParameter("from", from)
          .setParameter("to", to)
          .getResultList();
    }

    /**
     * Returns the dump with the lowest id above pid, or null, read fresh from the database rather
     * than from the cache.
     */
    public PacketDump findFirstGreater(long pid) {

        List<PacketDump> dumps = getEntityManager().createQuery("select pd "
                                                       + " from PacketDump pd "
                                                       + " where pd.id > :pid"
                                                       + " order by pd.id"
                                      , PacketDump.class)
          .setParameter("pid", pid)
          .setHint("eclipselink.read-only", "True")
          .setHint("eclipselink.cache-usage", "DoNotCheckCache")
          .setHint("eclipselink.refresh",  "True")
          .setMaxResults(1)
          .getResultList();

        if (dumps.size() > 0) {
            return dumps.get(0);
         } else {
            return null;
        }
    }

    /**
     * Takes the first maxResults dump_info ids whose device time is strictly after from and whose
     * dump_type is 1. The limit keeps the earliest by device time, but the loaded dumps are
     * returned sorted by id instead.
     */
    public List<PacketDump> fetchHistory(Long imei, Date from, Integer maxResults) {

        List<Long> l = getEntityManager().createNativeQuery("select id"
                                                        + " from dump_info di"
                                                        + " where di.imei      = #imei"
                                                        + " and di.device_ts > #from"
                                                        + " and di.dump_type = 1"
                                                        + " order by device_ts"
                                                        + " limit " + maxResults
                                          )
          .setParameter("imei", imei)
          .setParameter("from", from)
          .getResultList();

        // An empty id list returns at once instead of binding an empty IN list.
        return l.isEmpty() ? Collections.emptyList() :
                getEntityManager().createQuery("select pd from PacketDump pd where pd.id in :ids order by pd.id", PacketDump.class)
                        .setParameter("ids", l)
                        .getResultList();
    }

    /**
     * Same as the overload above, but both bounds are inclusive and there is no limit.
     */
    public List<PacketDump> fetchHistory(Long imei, Date from, Date to) {

        List<Long> l = getEntityManager().createNativeQuery("select id"
                                                        + " from dump_info di"
                                                        + " where di.imei       = #imei"
                                                        + " and di.device_ts >= #from"
                                                        + " and di.device_ts <= #to "
                                                        + " and di.dump_type  = 1"
                                                        + " order by device_ts"
                                          )
          .setParameter("imei", imei)
          .setParameter("from", from)
          .setParameter("to", to)
          .getResultList();

        return l.isEmpty() ? Collections.emptyList() :
                getEntityManager().createQuery("select pd from PacketDump pd where pd.id in :ids order by pd.id", PacketDump.class)
                        .setParameter("ids", l)
                        .getResultList();
    }

    /**
     * When called through the container, REQUIRES_NEW runs this in a transaction of its own, which
     * commits on return apart from the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveAndFlush(PacketDump pd) {
        create(pd);
        flush();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveAll(PacketDump[] pds) {
        // Flushing after each persist sends rows one at a time, so a failure surfaces at the dump
        // that caused it. The whole array still shares one new transaction.
        for (PacketDump pd: pds) {
            em.persist(pd);
            flush();
        }
    }
    
    /**
     * The native insert runs at once in the current transaction and does not go through the
     * persistence context.
     */
    public void addDumpInfo(long id, long imei, Date deviceTs, int dumpType) {
        getEntityManager().createNativeQuery("insert into dump_info (id, imei, device_ts, dump_type)"
                                         + " values (#id, #imei, #device_ts, #dump_type)"
                                 )
            .setParameter("id", id)
            .setParameter("imei", imei)
            .setParameter("device_ts", deviceTs)
            .setParameter("dump_type", dumpType)
            .executeUpdate();
    }
    
    /**
     * Calls addDumpInfo directly rather than through the container, so all rows share this
     * method's single new transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void addDumpInfos(List<PacketDump.DumpInfo> dumpInfos) {
        dumpInfos.forEach(di -> addDumpInfo(di.id, di.imei, di.deviceTs, di.dumpType));
    }
}
