/*
 * Keeps one identifier row in the instance_id table, paired with a MAC address obtained through
 * MacExplorer, and replaces that row when the stored MAC is no longer reported as found.
 */
package ru.melnonor.idp.facades;

import java.util.List;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import ru.melnonor.mac.MacExplorer;

@Stateless
public class IdpInstanceIdFacade {

  @PersistenceContext(unitName = "ru.melnonor.idp_PU")
  private EntityManager em;

  /**
   * Runs in its own transaction, so an insert or replacement commits even if the caller later
   * rolls back. An empty table gets a row with a random UUID and the MAC from
   * checkAndGetMac(null), which is then read back. Otherwise the stored MAC is checked; if it is
   * not found and either the new or the stored address is non-null, all rows are deleted and one
   * new row is written. The id of the first row is returned.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public String getInstanceId() {
    Query q=em.createNativeQuery("select id, mac from instance_id");
    List<Object[]> l = q.getResultList();
    if (l.isEmpty()) {
      MacExplorer.Mac mac=MacExplorer.checkAndGetMac(null);
      create(UUID.randomUUID(), mac.getAddress());
      l = q.getResultList();
    } else {
      MacExplorer.Mac mac=MacExplorer.checkAndGetMac((String)l.get(0)[1]);
      if (!mac.isFound() && (mac.getAddress()!=null || l.get(0)[1]!=null)) {
        em.createNativeQuery("delete from instance_id").executeUpdate();
        create(UUID.randomUUID(), mac.getAddress());
        l = q.getResultList();
      }
    }
    return (String)l.get(0)[0];
  }

  private void create(UUID instanceId, String mac) {
    if (mac!=null)
      em.createNativeQuery("insert into instance_id (id, mac) values (?1, ?2)")
          .setParameter(1, instanceId.toString())
          .setParameter(2, mac)
          .executeUpdate();
    else
      em.createNativeQuery("insert into instance_id (id) values ('" + UUID.randomUUID() + "')").executeUpdate();
  }

}
