/*
 * JPA facade for connector property rows, adding one fresh read of a connector's properties
 * limited to the keys its protocol also declares.
 */
package ru.melnonor.idp.facades;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.ConnectorProperty;

@Stateless
public class ConnectorPropertyFacade extends AbstractFacade<ConnectorProperty> {

  @PersistenceContext(unitName = "ru.melnonor.idp_PU")
  private EntityManager em;

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public ConnectorPropertyFacade() {
    super(ConnectorProperty.class);
  }

  /**
   * The subquery collects the property keys of the connector's protocol, and only connector
   * properties whose key is among them are returned. Read-only hints that skip the cache make each
   * call reflect the database; the results should not be modified.
   */
  public List<ConnectorProperty> getIntersectedWithProtocol(int connectorId) {
    return em.createQuery("select cp\n"
            + "from\n"
            + "    ConnectorProperty cp\n"
            + "where\n"
            + "    cp.connectorPropertyPK.connectorId = :connectorId and\n"
            + "    cp.connectorPropertyPK.propertyKey in\n"
            + "  (select pp.protocolPropertyPK.propertyKey\n"
            + "   from ProtocolProperty pp, Connector cn\n"
            + "   where\n"
            + "     cn.id         = :connectorId and\n"
            + "     cn.idProtocol = pp.protocolPropertyPK.protocolId)", ConnectorProperty.class)
        .setParameter("connectorId", connectorId)
        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
        .setHint(QueryHints.REFRESH, HintValues.TRUE)
        .getResultList();
  }
}
