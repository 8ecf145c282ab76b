/*
 * Stateless EJB that binds the generic AbstractFacade operations to the Record entity, supplying
 * its class token and entity manager.
 */
package ru.melnonor.idp.protocol.bin.facade;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.idp.facades.AbstractFacade;

@Stateless
public class RecordFacade extends AbstractFacade<Record> {

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

   private EntityManager em;
    
    public RecordFacade() {
        super(Record.class);
    }

}
