/*
 * Stateless EJB for RouteProperty entities that uses the AbstractFacade operations and runs bulk
 * removal in its own transaction.
 */
package ru.melnonor.idp.facades;

import java.util.Collection;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.RouteProperty;

@Stateless
public class RoutePropertyFacade extends AbstractFacade<RouteProperty> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public RoutePropertyFacade() {
        super(RouteProperty.class);
    }

    /**
     * The container suspends any caller transaction and runs this removal in a new one, which
     * commits or rolls back on its own; RouteTableFacade.deleteAll calls it through the injected
     * proxy for each route.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void removeAll(Collection<RouteProperty> entitities) {
        super.removeAll(entitities);
    }
    

}
