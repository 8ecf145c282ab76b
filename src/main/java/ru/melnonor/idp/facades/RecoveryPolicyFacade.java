/*
 * Stateless EJB that provides the generic AbstractFacade persistence operations for RecoveryPolicy
 * entities, using an EntityManager injected from the ru.melnonor.idp_PU persistence unit.
 */
package ru.melnonor.idp.facades;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.RecoveryPolicy;

@Stateless
public class RecoveryPolicyFacade extends AbstractFacade<RecoveryPolicy> {
    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public RecoveryPolicyFacade() {
        super(RecoveryPolicy.class);
    }
}
