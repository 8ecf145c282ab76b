/*
 * Manages route entries keyed by a pair of connector ids (RouteTablePK from, to), with lookups by
 * either end, by a set of source connectors, and a cascading delete. The delete path first calls
 * RoutePropertyFacade and TranslationFacade, whose removeAll methods each run in a new
 * transaction. It then removes the route itself by key in this bean's transaction. The
 * single-connector lookups skip the shared cache and re-read from the database, while find and
 * findForConnectors use the normal cache.
 */
package ru.melnonor.idp.facades;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.entities.RouteTablePK;

@Stateless
public class RouteTableFacade extends AbstractFacade<RouteTable> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;
    /**
     * Injected as an EJB so that its REQUIRES_NEW removeAll goes through the container proxy.
     */
    @EJB
    private RoutePropertyFacade routePropertyFacade;
    @EJB
    private TranslationFacade translationFacade;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public RouteTableFacade() {
        super(RouteTable.class);
    }

    /**
     * The loop walks a copy of the argument, so it does not depend on the passed collection
     * staying unchanged while routes are removed. Each route's properties and translations are
     * removed before the route itself. The in-memory child collections are then cleared so the
     * route no longer refers to rows that are already gone.
     */
    public void deleteAll(Collection<RouteTable> entities) {
        new ArrayList<>(entities).stream()
                        .forEach(rt -> {
                            routePropertyFacade.removeAll(rt.getRoutePropertyCollection());
                            rt.getRoutePropertyCollection().clear();
                            translationFacade.removeAll(rt.getTranslationCollection());
                            rt.getTranslationCollection().clear();
                            removeByIdentifier(rt.getRouteTablePK());
                        });
    }

    /**
     * Looks up a route by its composite key and returns null when no route exists for the pair,
     * following EntityManager.find.
     */
    public RouteTable find(int from, int to) {
        return getEntityManager().find(RouteTable.class, new RouteTablePK(from, to));
    }

    /**
     * Returns routes whose toId equals the connector's id, that is, routes that end at c. The
     * hints make the results read-only, skip the cache check and refresh from the database.
     */
    public List<RouteTable> findRoutedFrom(Connector c) {
        return getEntityManager().createQuery("select rt from RouteTable rt where rt.routeTablePK.toId = :cid", RouteTable.class)
                        .setParameter("cid", c.getId())
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .getResultList();
    }

    /**
     * Returns routes whose fromId equals the connector's id, that is, routes that start at c, read
     * with the same no-cache hints as the method above.
     */
    public List<RouteTable> findRoutedTo(Connector c) {
        return getEntityManager().createQuery("select rt from RouteTable rt where rt.routeTablePK.fromId = :cid", RouteTable.class)
                        .setParameter("cid", c.getId())
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .getResultList();
    }

    public List<RouteTable> findForConnectors(Collection<Connector> connectors) {
        // An empty collection returns early and never reaches the query's IN clause.
        if (connectors.isEmpty()) {
            return Collections.emptyList();
        }
        // Matches routes by their source connector entity and orders them by fromId and then toId.
        // For example, routes (2,5), (1,9), (1,3) come back as (1,3), (1,9), (2,5).
        List<RouteTable> ret = getEntityManager().createQuery("select rt from RouteTable rt inner join rt.connectorFrom cf "
                                                                      + "where cf in :connectors order by rt.routeTablePK.fromId, rt.routeTablePK.toId",
                                                              RouteTable.class)
                        .setParameter("connectors", connectors)
                        .getResultList();
        return ret;
    }

}
