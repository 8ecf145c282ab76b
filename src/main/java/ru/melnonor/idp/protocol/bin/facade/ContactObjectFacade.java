/*
 * Reads and updates ContactObj rows through the generic AbstractFacade. Each lookup runs a JPQL
 * query that skips the shared cache and forces a refresh. A lookup returns the first matching row,
 * or null when nothing matches. setImeiForOid writes the IMEI with a bulk update instead of
 * loading and changing an entity.
 */
package ru.melnonor.idp.protocol.bin.facade;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.contact.entities.ContactObj;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class ContactObjectFacade extends AbstractFacade<ContactObj> {

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }
    
   private EntityManager em;
 
    public ContactObjectFacade() {
        super(ContactObj.class);
    }

    /**
     * Returns the inetpassword column of the object with this id, or null if no row has that id.
     */
    public String loadPassword(int oid) {
        List<String> list = getEntityManager().createQuery("select o.inetpassword from ContactObj o where o.id = :id")
                .setParameter("id", oid)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? null : (String) list.get(0);
    }

    /**
     * Loads every ContactObj at once, with no filter and no limit.
     */
    public List<ContactObj> loadObjects() {
        List<ContactObj> list = getEntityManager().createQuery("select o from ContactObj o")
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list;
    }
    
    /**
     * setMaxResults(1) means that if several objects share an IMEI, one of them is returned with
     * no ordering applied, so which one is not fixed.
     */
    public ContactObj findByImei(String imei) {
        List<ContactObj> list = getEntityManager().createQuery("select o from ContactObj o where o.imei = :imei")
                .setParameter("imei", imei)
                .setMaxResults(1)
                .setHint("eclipselink.read-only", "True")
                .setHint("eclipselink.cache-usage", "DoNotCheckCache")
                .setHint("eclipselink.refresh", "True")
                .getResultList();
        return list.isEmpty() ? null : (ContactObj) list.get(0);
    }
    
    /**
     * The bulk update goes straight to the database and does not touch entities already loaded.
     * executeUpdate needs an active transaction, which the container's default transaction for a
     * stateless bean method supplies. An id that matches no row changes nothing and raises no
     * error.
     */
    public void setImeiForOid(int oid, String imei) {
        getEntityManager().createQuery("update ContactObj o set o.imei = :imei where o.id = :id")
                .setParameter("imei", imei)
                .setParameter("id", oid)
                .executeUpdate();
    }
    
}
