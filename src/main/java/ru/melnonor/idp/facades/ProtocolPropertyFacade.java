/*
 * Stateless EJB that exposes the generic AbstractFacade persistence operations for
 * ProtocolProperty entities, using an EntityManager injected from the ru.melnonor.idp_PU
 * persistence unit.
 */
package ru.melnonor.idp.facades;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.ProtocolProperty;

@Stateless
public class ProtocolPropertyFacade extends AbstractFacade<ProtocolProperty> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public ProtocolPropertyFacade() {
        super(ProtocolProperty.class);
    }

}
