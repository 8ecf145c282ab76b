/*
 * Reads CAN record parameters for one owner id, using the generic AbstractFacade for everything
 * else. Each query skips the shared cache, forces a refresh and marks results read-only, so
 * callers get rows as they are now in the database. findLastId returns a record id that can be
 * passed to findFrom as its exclusive lower bound, which limits the result to the newest records.
 * findLast drops the bound and returns the parameters of every record the owner has.
 */
package ru.melnonor.idp.protocol.bin.facade;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.CanRecordParameter;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class CanRecordParameterFacade extends AbstractFacade<CanRecordParameter> {

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

   private EntityManager em;
    
    public CanRecordParameterFacade() {
        super(CanRecordParameter.class);
    }
    
    /**
     * Returns the id at position limit among the owner's record ids, sorted newest first, which is
     * the oldest of the newest limit ids. With ids 9, 7, 4 and limit 2, the result is 7. If there
     * are fewer than limit records, it returns the oldest one, and -1 if there are none.
     */
    public long findLastId(int oid, int limit) {
        List<Long> list = getEntityManager().createQuery("select r.id from CanRecord r where r.ownerID = :oid order by r.id desc")
                .setParameter("oid", oid)
                .setMaxResults(limit)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? -1 : list.get(list.size() - 1);
    }

    /**
     * The bound is exclusive. With the 7 from the findLastId example, only record 9's parameters
     * come back. Rows are grouped by record, newest record first.
     */
    public List<CanRecordParameter> findFrom(int oid, long fromId) {
        List<CanRecordParameter> list = getEntityManager().createQuery("select p from CanRecord r join r.canRecordParameters p where r.ownerID = :oid and r.id > :from order by r.id desc")
                .setParameter("oid", oid)
                .setParameter("from", fromId)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list;
    }

    /**
     * Has no row limit and no id bound, so every parameter of every record the owner has is
     * loaded.
     */
    public List<CanRecordParameter> findLast(int oid) {
        List<CanRecordParameter> list = getEntityManager().createQuery("select p from CanRecord r join r.canRecordParameters p where r.ownerID = :oid order by r.id desc")
                .setParameter("oid", oid)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list;
    }
    
}
