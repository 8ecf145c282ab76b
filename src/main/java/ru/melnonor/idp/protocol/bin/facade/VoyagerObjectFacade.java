/*
 * Looks up and updates Obj rows by id or IMEI, on top of the generic AbstractFacade. Each read
 * query skips the shared cache and forces a refresh, so it reflects the database at call time.
 * Every lookup except loadObjects caps results at one row, and single-value lookups return null
 * when nothing matches. findNoCache is the only read whose result is not marked read-only.
 * setImeiForOid changes data with a bulk JPQL update.
 */
package ru.melnonor.idp.protocol.bin.facade;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class VoyagerObjectFacade extends AbstractFacade<Obj> {

    /**
     * This override is public, so callers outside the facade can run their own queries on the same
     * entity manager.
     */
    @Override
    public EntityManager getEntityManager() {
        return em;
    }
    
   private EntityManager em;
 
    public VoyagerObjectFacade() {
        super(Obj.class);
    }

    /**
     * Returns the inetpassword of the object with this id, or null if no such object exists.
     */
    public String loadPassword(int oid) {
        List<String> list = getEntityManager().createQuery("select o.inetpassword from Obj o where o.id = :id", String.class)
                .setParameter("id", oid)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? null : (String) list.get(0);
    }

    /**
     * Loads all Obj rows in one unfiltered, unpaged query.
     */
    public List<Obj> loadObjects() {
        List<Obj> list = getEntityManager().createQuery("select o from Obj o", Obj.class)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list;
    }
    

    /**
     * Returns true only when a row has this id and idSld equals 1. A missing object and one with
     * any other idSld both give false.
     */
    public boolean isTrackingEnabled(int oid) {
        List<String> list = getEntityManager().createQuery("select o.idSld from Obj o where o.id = :id and o.idSld = 1", String.class)
                .setParameter("id", oid)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return !list.isEmpty();
    }

    /**
     * If more than one object has the IMEI, one is returned with no ordering applied. If none has
     * it, the result is null.
     */
    public Obj findByImei(String imei) {
        List<Obj> list = getEntityManager().createQuery("select o from Obj o where o.imei = :imei", Obj.class)
                .setParameter("imei", imei)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? null : (Obj) list.get(0);
    }
    
    /**
     * The bulk update bypasses loaded entities and needs the container's transaction. If no row
     * matches the id, nothing changes and no error is raised.
     */
    public void setImeiForOid(int oid, String imei) {
        getEntityManager().createQuery("update Obj o set o.imei = :imei where o.id = :id")
                .setParameter("imei", imei)
                .setParameter("id", oid)
                .executeUpdate();
    }

    /**
     * Like findByImei but fetches only the id column, so no entity is built. Returns null for an
     * unknown IMEI.
     */
    public Integer findCodeByImei(String imei) {
        List<Integer> list = getEntityManager().createQuery("select o.id from Obj o where o.imei = :imei", Integer.class)
                .setParameter("imei", imei)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? null : (Integer) list.get(0);
    }

    /**
     * Unlike the other lookups, read-only is "False" here, so the refreshed Obj returned is an
     * ordinary result and not a read-only shared instance.
     */
    public Obj findNoCache(int oid) {
        List<Obj> list = getEntityManager().createQuery("select o from Obj o where o.id = :id", Obj.class)
                .setParameter("id", oid)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "False")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? null : (Obj) list.get(0);
    }
}
