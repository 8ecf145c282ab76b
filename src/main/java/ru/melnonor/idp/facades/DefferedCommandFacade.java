/*
 * JPA facade for deferred device commands keyed by IMEI. It reads a device's commands in id order
 * and bulk-deletes a command by IMEI and index.
 */
package ru.melnonor.idp.facades;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.DefferedCommand;

@Stateless
public class DefferedCommandFacade extends AbstractFacade<DefferedCommand> {

  @PersistenceContext(unitName = "ru.melnonor.idp_PU")
  private EntityManager em;

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public DefferedCommandFacade() {
    super(DefferedCommand.class);
  }

  /**
   * Returns all commands for the IMEI in id order, read fresh from the database past the cache.
   * The query is untyped, so the returned list is unchecked.
   */
  public List<DefferedCommand> findForImei(long imei) {
    return getEntityManager().createQuery("select dc from DefferedCommand dc where dc.imei.imei = :imei order by dc.id")
        .setParameter("imei", imei)
        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
        .setHint(QueryHints.REFRESH, HintValues.TRUE)
        .getResultList();
  }

  /**
   * Идентификаторы и аргументы команд с нулевым индексом для заданного IMEI,
   * упорядоченные по id.
   */
  public List<Object[]> findArbitraryCommands(Long imei) {
    // Each row is an Object[] holding {id, arguments}. The read-only hints skip the cache, so each
    // call sees the current rows.
    return getEntityManager().createQuery("select dc.id, dc.arguments from DefferedCommand dc where ((dc.imei.imei = :imei) and (dc.commandIdx = 0)) order by dc.id")
        .setParameter("imei", imei)
        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
        .setHint(QueryHints.REFRESH, HintValues.TRUE)
        .getResultList();
  }

  /**
   * MANDATORY: the caller must already be in a transaction, otherwise the container throws instead
   * of starting one. The bulk JPQL delete bypasses the persistence context, so DefferedCommand
   * entities already loaded there are not updated.
   */
  @TransactionAttribute(TransactionAttributeType.MANDATORY)
  public void deleteCommandByImeiAndIdx(long imei, int cmdIdx) {
      getEntityManager().createQuery("delete from DefferedCommand dc where dc.imeiNum    = :imei and dc.commandIdx = :cmdIdx")
              .setParameter("imei", imei)
              .setParameter("cmdIdx", cmdIdx)
              .executeUpdate();
  }

}
