/*
 * Stateless EJB for WhiteList entries attached to connectors, with a lookup by connector id that
 * bypasses the cache and a bulk removal built on it.
 */
package ru.melnonor.idp.facades;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.WhiteList;

@Stateless
public class WhiteListFacade extends AbstractFacade<WhiteList> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    public WhiteListFacade() {
        super(WhiteList.class);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Loads every entry for the connector and hands the list to the inherited removeAll. It does
     * nothing when no entry matches.
     */
    public void removeByConnector(int connectorId) {
        removeAll(findForConnectorId(connectorId));
    }

    /**
     * Matches entries through their connector relation's id. The hints make the results read-only,
     * skip the cache check and re-read from the database.
     */
    public List<WhiteList> findForConnectorId(int connectorId) {
        return getEntityManager().createQuery("select wl from WhiteList wl where wl.connector.id = :connectorId")
                        .setParameter("connectorId", connectorId)
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .getResultList();
    }
}
