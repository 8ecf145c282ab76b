/*
 * Stateless EJB that provides the generic AbstractFacade persistence operations for TypeProperty
 * entities, using an EntityManager injected from the ru.melnonor.idp_PU unit.
 */
package ru.melnonor.idp.facades;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.TypeProperty;

@Stateless
public class TypePropertyFacade extends AbstractFacade<TypeProperty> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public TypePropertyFacade() {
        super(TypeProperty.class);
    }

}
