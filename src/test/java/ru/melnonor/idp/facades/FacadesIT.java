/*
 * Exercises the JPA facades against a live MariaDB through an entity manager factory opened once
 * per class in RESOURCE_LOCAL mode. Each test gets its own EntityManager inside a begun
 * transaction that is rolled back afterwards. Facades are built with new, and the test's manager
 * is put into their private em field by reflection. They therefore run in the test's transaction
 * and see its flushed but uncommitted rows. The helpers persist connectors, sessions and dumps
 * that point at reference rows with id 1. The packet-dump test commits because that facade reads
 * outside the transaction, and it removes its own rows with native deletes.
 */
package ru.melnonor.idp.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.ConnectorGroup;
import ru.melnonor.idp.entities.ConnectorType;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.entities.Protocol;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.entities.Session;
import ru.melnonor.idp.entities.Translation;
import ru.melnonor.idp.entities.TranslationPK;

/**
 * The facades over the started MariaDB (database idp with the shipped schema and reference rows),
 * through the persistence unit of the WAR switched to RESOURCE_LOCAL. Each test runs in a
 * transaction that is rolled back, so it leaves no rows behind.
 */
public class FacadesIT {

    /**
     * Shared by all tests; opened in openUnit before the first test and closed in closeUnit after
     * the last.
     */
    private static EntityManagerFactory emf;
    /**
     * Per-test manager whose transaction stays open from begin to rollback, so whatever a test
     * flushes is discarded unless it commits.
     */
    private EntityManager em;

    @BeforeAll
    static void openUnit() {
        Map<String, Object> p = new HashMap<>();
        // RESOURCE_LOCAL with an empty JTA data source lets the unit run outside a container, on
        // the plain JDBC connection given below.
        p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
        p.put("javax.persistence.jtaDataSource", "");
        p.put("javax.persistence.jdbc.driver", "org.mariadb.jdbc.Driver");
        p.put("javax.persistence.jdbc.url", "jdbc:mariadb://localhost:3306/idp");
        p.put("javax.persistence.jdbc.user", "idp");
        p.put("javax.persistence.jdbc.password", "idp");
        emf = Persistence.createEntityManagerFactory("ru.melnonor.idp_PU", p);
    }

    @AfterAll
    static void closeUnit() {
        emf.close();
    }

    @BeforeEach
    void begin() {
        em = emf.createEntityManager();
        em.getTransaction().begin();
    }

    @AfterEach
    void rollback() {
        // Rolls back the test's writes; a test that commits must begin a new transaction, or this
        // call has none to roll back.
        em.getTransaction().rollback();
        em.close();
    }

    /**
     * Looks up em with getDeclaredField on the facade's own class, so it throws
     * NoSuchFieldException if the field is declared only on a superclass. Returns the same
     * instance so the call can wrap new.
     */
    private <F> F facade(F f) throws ReflectiveOperationException {
        Field field = f.getClass().getDeclaredField("em");
        field.setAccessible(true);
        field.set(f, em);
        return f;
    }

    private Connector connector(boolean deleted) {
        Connector c = new Connector();
        c.setName("it");
        // The group, protocol and type with id 1 must exist in the reference rows; find returns
        // null when a row is absent.
        c.setGroupId(em.find(ConnectorGroup.class, 1));
        c.setProtocolId(em.find(Protocol.class, 1));
        c.setTypeId(em.find(ConnectorType.class, 1));
        c.setIsDeleted(deleted);
        em.persist(c);
        // Flushes so the row is in the database before a facade query runs, and its id can be
        // compared.
        em.flush();
        return c;
    }

    private Session session(long imei, Connector c, Date connectedAt) {
        // Reuses the object of an IMEI seen before, so two sessions of one IMEI share one Obj row
        // instead of persisting a duplicate key.
        Obj o = em.find(Obj.class, imei);
        if (o == null) {
            o = new Obj(imei);
            em.persist(o);
        }
        Session s = new Session();
        s.setImei(o);
        s.setConnectorId(c);
        s.setConnectedAt(connectedAt);
        // Not flushed here; callers flush once after all their sessions.
        em.persist(s);
        return s;
    }

    private PacketDump dump(Session s, Date ts) {
        PacketDump pd = new PacketDump();
        pd.setSession(s);
        pd.setDumpTs(ts);
        em.persist(pd);
        em.flush();
        return pd;
    }

    @Test
    void findNotDeletedIdsSkipsDeletedConnectors() throws Exception {
        Connector live = connector(false);
        Connector deleted = connector(true);
        List<Integer> ids = facade(new ConnectorFacade()).findNotDeletedIds();
        assertTrue(ids.contains(live.getId()));
        assertFalse(ids.contains(deleted.getId()));
    }

    @Test
    void lastSessionsMappedKeepsTheLatestSessionOfEachImei() throws Exception {
        Connector c = connector(false);
        long imei = 990000000000001L;
        session(imei, c, new Date(1_600_000_000_000L));
        // Connected 100_000 ms after the first session (1_600_000_100_000 − 1_600_000_000_000), so
        // it must be the one kept for this IMEI.
        Session last = session(imei, c, new Date(1_600_000_100_000L));
        // session() does not flush, so the two sessions are written here, before the facade's
        // query.
        em.flush();
        Session mapped = facade(new SessionFacade()).getLastSessionsMapped().get(imei);
        assertEquals(last.getUuid(), mapped.getUuid());
        assertEquals(c, mapped.getConnectorId());
    }

    @Test
    void findGreaterForImeiReturnsLaterDumpsTaggedWithTheRoute() throws Exception {
        // The facade reads with read-only hints, which go past this transaction: commit the rows
        // first and delete them afterwards.
        Connector c = connector(false);
        long imei = 990000000000002L;
        Date from = new Date(1_600_000_000_000L);
        Session s = session(imei, c, new Date(from.getTime() - 60_000));
        // One dump a second before from and one a second after; only the later one should come
        // back.
        dump(s, new Date(from.getTime() - 1_000));
        PacketDump later = dump(s, new Date(from.getTime() + 1_000));
        // Commits so the facade's read sees the rows, then begins again for the rest of the test.
        em.getTransaction().commit();
        em.getTransaction().begin();
        try {
            // The facade should tag the result with a route key whose from id is the session's
            // connector and whose to id is the 77 passed here.
            List<PacketDump> l = facade(new PacketDumpFacade()).findGreaterForImei(77, imei, from, 10);
            assertEquals(1, l.size());
            assertEquals(later.getId(), l.get(0).getId());
            assertEquals(c.getId().intValue(), l.get(0).getRouteTablePK().getFromId());
            assertEquals(77, l.get(0).getRouteTablePK().getToId());
        } finally {
            // Deletes children before parents (dumps, session, object, connector) so foreign keys
            // do not block, then commits and begins so the rollback after the test still has a
            // transaction.
            em.createNativeQuery("delete from packet_dumps where session_uuid = ?1").setParameter(1, s.getUuid()).executeUpdate();
            em.createNativeQuery("delete from sessions where uuid = ?1").setParameter(1, s.getUuid()).executeUpdate();
            em.createNativeQuery("delete from objects where imei = ?1").setParameter(1, imei).executeUpdate();
            em.createNativeQuery("delete from connectors where id = ?1").setParameter(1, c.getId()).executeUpdate();
            em.getTransaction().commit();
            em.getTransaction().begin();
        }
    }

    @Test
    void lastPacketSaveNeverMovesBackwards() throws Exception {
        LastPacketFacade f = facade(new LastPacketFacade());
        f.save(900001, 900002, 120);
        // A lower packet id after 120 must leave 120 in place.
        f.save(900001, 900002, 100);
        assertEquals(120L, f.find(new ru.melnonor.idp.entities.LastPacketPK(900001, 900002)).getPacketId());
        f.save(900001, 900002, 130);
        // Clears the context so find reads the row from the database, not the cached entity,
        // proving the save of 130 reached it.
        em.clear();
        assertEquals(130L, f.find(new ru.melnonor.idp.entities.LastPacketPK(900001, 900002)).getPacketId());
    }

    @Test
    void findForImeiOrExtIdMatchesPrefixesOnly() throws Exception {
        // "9912345" is an IMEI prefix and "1234567" a prefix of 12345678, the last constructor
        // argument. "12345000" occurs inside the IMEI but starts neither, so it matches nothing.
        em.persist(new Obj(991234500000003L, "it", null, null, 12345678));
        em.flush();
        ObjFacade f = facade(new ObjFacade());
        assertEquals(1, f.findForImeiOrExtId("9912345").size());
        // Element 0 of the row is the IMEI.
        assertEquals(991234500000003L, f.findForImeiOrExtId("1234567").get(0)[0]);
        assertTrue(f.findForImeiOrExtId("12345000").isEmpty());
    }

    @Test
    void removeDeletesARowGivenByANeverLoadedInstance() throws Exception {
        Connector a = connector(false);
        Connector b = connector(false);
        // A route between a and b is persisted before the translation for the same pair.
        RouteTable rt = new RouteTable(a.getId(), b.getId());
        rt.setRecoveryPolicyId(em.find(ru.melnonor.idp.entities.RecoveryPolicy.class, 1));
        em.persist(rt);
        Translation t = new Translation(a.getId(), b.getId(), "E130");
        t.setTranslateTo("E131");
        em.persist(t);
        em.flush();
        // Clears so no managed Translation exists and remove has to delete by key alone.
        em.clear();
        facade(new TranslationFacade()).remove(a.getId(), b.getId(), "E130");
        // Flush sends the delete, and clear drops the cache so the find below reads the table.
        em.flush();
        em.clear();
        assertNull(em.find(Translation.class, new TranslationPK(a.getId(), b.getId(), "E130")));
    }
}
