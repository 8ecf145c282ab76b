/*
 * Stateless EJB that gives the generic AbstractFacade persistence operations for Protocol
 * entities, backed by an EntityManager injected from the ru.melnonor.idp_PU unit.
 */
package ru.melnonor.idp.facades;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.Protocol;

@Stateless
public class ProtocolFacade extends AbstractFacade<Protocol> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public ProtocolFacade() {
        super(Protocol.class);
    }

}
