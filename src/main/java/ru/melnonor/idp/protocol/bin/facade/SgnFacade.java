/*
 * Stateless EJB that binds the generic AbstractFacade operations to the Sgn entity, supplying its
 * class token and entity manager.
 */
package ru.melnonor.idp.protocol.bin.facade;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.Sgn;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class SgnFacade extends AbstractFacade<Sgn> {

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

   private EntityManager em;
    
    public SgnFacade() {
        super(Sgn.class);
    }

}
