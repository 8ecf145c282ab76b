/*
 * Stateless EJB that binds the generic AbstractFacade operations to the CanRecord entity,
 * supplying the class token and the entity manager they use.
 */
package ru.melnonor.idp.protocol.bin.facade;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class CanRecordFacade extends AbstractFacade<CanRecord> {

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public CanRecordFacade() {
        super(CanRecord.class);
    }

   private EntityManager em;
    
}
