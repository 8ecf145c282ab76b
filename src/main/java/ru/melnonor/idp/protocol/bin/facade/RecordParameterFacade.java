/*
 * Reads record parameters for one owner id, using the generic AbstractFacade for everything else.
 * Each query skips the shared cache, forces a refresh and marks results read-only. findLastId
 * picks a record id that can serve as the exclusive lower bound for findFrom, which restricts
 * results to the newest records. findLast drops that bound and returns the parameters of all the
 * owner's records.
 */
package ru.melnonor.idp.protocol.bin.facade;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.RecordParameter;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class RecordParameterFacade extends AbstractFacade<RecordParameter> {

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

   private EntityManager em;
    
    public RecordParameterFacade() {
        super(RecordParameter.class);
    }
    
    /**
     * Takes the ids newest first and returns the last of at most limit of them. With ids 12, 10, 5
     * and limit 3, the result is 5. With a single record, the result is that record's id. With no
     * records, the result is -1.
     */
    public long findLastId(int oid, int limit) {
        List<Long> list = getEntityManager().createQuery("select r.id from Record r where r.ownerID = :oid order by r.id desc")
                .setParameter("oid", oid)
                .setMaxResults(limit)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? -1 : list.get(list.size() - 1);
    }

    /**
     * Only records with an id strictly greater than fromId count. Results come grouped by record,
     * newest first.
     */
    public List<RecordParameter> findFrom(int oid, long fromId) {
        List<RecordParameter> list = getEntityManager().createQuery("select p from Record r join r.recordParameters p where r.ownerID = :oid and r.id > :from order by r.id desc")
                .setParameter("oid", oid)
                .setParameter("from", fromId)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list;
    }

    /**
     * Has neither a limit nor an id bound, so the result grows with the owner's whole record
     * history.
     */
    public List<RecordParameter> findLast(int oid) {
        List<RecordParameter> list = getEntityManager().createQuery("select p from Record r join r.recordParameters p where r.ownerID = :oid order by r.id desc")
                .setParameter("oid", oid)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list;
    }
    
}
