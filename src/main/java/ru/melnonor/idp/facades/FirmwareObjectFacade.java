/*
 * Plain JPA facade for firmware objects. It only supplies the entity class and the injected entity
 * manager, and every operation comes from AbstractFacade.
 */
package ru.melnonor.idp.facades;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.FirmwareObject;

@Stateless
public class FirmwareObjectFacade extends AbstractFacade<FirmwareObject> {

  @PersistenceContext(unitName = "ru.melnonor.idp_PU")
  private EntityManager em;

  public FirmwareObjectFacade() {
    super(FirmwareObject.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

}
