/*
 * Handles string translations stored per route (fromId, toId, translateFrom → translateTo):
 * lookups by route or by source connector, an add that requires the route to exist, and removal.
 * RouteTableFacade and TranslationFacade are injected into each other. add and removeAll run in
 * new transactions, so their changes commit apart from the caller's. findForConnector groups rows
 * into nested maps keyed first by target connector id.
 */
package ru.melnonor.idp.facades;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.entities.Translation;

@Stateless
public class TranslationFacade extends AbstractFacade<Translation> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;
    /**
     * Used by add to check that the route exists and to re-read it afterwards.
     */
    @EJB
    RouteTableFacade routeTableFacade;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public TranslationFacade() {
        super(Translation.class);
    }

    /**
     * All translations of one route, read without the cache. The query is untyped, so the list's
     * element type is not checked by the compiler.
     */
    public List<Translation> findForConnectorFromTo(int fromId, int toId) {
        return getEntityManager().createQuery("select t from Translation t where t.translationPK.fromId = :fromId and t.translationPK.toId = :toId")
                        .setParameter("fromId", fromId)
                        .setParameter("toId", toId)
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .getResultList();
    }

    /**
     * Produces target connector id → (translateFrom → translateTo) for rows whose fromId is the
     * connector's id. For example, rows (5,7,a→b), (5,7,c→d) and (5,9,a→x) give {7:{a:b, c:d},
     * 9:{a:x}}.
     */
    public Map<Integer, Map<String, String>> findForConnector(Connector c) {
        List<Translation> l = getEntityManager().createQuery("select t from Translation t where t.translationPK.fromId = :cid")
                        .setParameter("cid", c != null ? c.getId().intValue() : -1)
                        //no cache
                        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
                        .setHint(QueryHints.REFRESH, HintValues.TRUE)
                        .getResultList();
        Map<Integer, Map<String, String>> ret = new HashMap<>();
        l.stream().forEach(t -> {
            Map<String, String> m = ret.get(t.getTranslationPK().getToId());
            // An inner map is created the first time each toId is seen. A repeated translateFrom
            // under the same toId overwrites the earlier value.
            if (m == null) {
                m = new HashMap<>();
                ret.put(t.getTranslationPK().getToId(), m);
            }
            m.put(t.getTranslationPK().getTranslateFrom(), t.getTranslateTo());
        });
        return ret;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Connector add(int fromId, int toId, String translateFrom, String translateTo) {
        // The route must exist, or IllegalArgumentException is thrown before anything is written.
        RouteTable rt = routeTableFacade.find(fromId, toId);
        if (rt == null) {
            throw new IllegalArgumentException("No route from " + fromId + " to " + toId);
        }
        Translation t = new Translation(fromId, toId, translateFrom);
        t.setTranslateTo(translateTo);
        // Inserts or updates the row keyed by fromId, toId and translateFrom, with translateTo as
        // the value.
        upsert(t);
        // a route made in this run is cached without its connectors: read them back
        routeTableFacade.refresh(rt);
        // Returns the route's source connector, not the translation.
        return rt.getConnectorFrom();
    }

    /**
     * Builds an instance that carries only the key, leaves translateTo unset, and passes it to the
     * inherited remove.
     */
    public void remove(int fromId, int toId, String translateFrom) {
        Translation t = new Translation(fromId, toId, translateFrom);
        remove(t);
    }

    /**
     * Runs in a new transaction, apart from any caller's, and is called per route by
     * RouteTableFacade.deleteAll.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void removeAll(Collection<Translation> entitities) {
        super.removeAll(entitities);
    }


}
