/*
 * Stateless EJB that gives ConnectorType the shared CRUD operations, through the
 * container-injected EntityManager of the ru.melnonor.idp_PU unit.
 */
package ru.melnonor.idp.facades;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.ConnectorType;

@Stateless
public class ConnectorTypeFacade extends AbstractFacade<ConnectorType> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public ConnectorTypeFacade() {
        super(ConnectorType.class);
    }
}
