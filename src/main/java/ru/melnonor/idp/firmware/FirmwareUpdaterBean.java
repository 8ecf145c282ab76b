/*
 * Saves the FirmwareObject of every FirmwareInfo held in FirmwareControllerBean.FIRMWARE_MAP,
 * flushing after each one. An entry that fails to save is dropped from that map and from
 * LOWER_FIRMWARE_MAP. Once the controller's stopped flag is set, the first failure ends the pass
 * and later entries are left untouched.
 */
package ru.melnonor.idp.firmware;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.melnonor.idp.entities.FirmwareObject;
import ru.melnonor.idp.facades.FirmwareObjectFacade;

/**
 * Each cached firmware object is saved in its own transaction, independent of the caller's.
 */
@LocalBean
@Stateless(name = "FirmwareUpdaterBean")
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class FirmwareUpdaterBean {

    private final static Logger LOG = Logger.getLogger(FirmwareUpdaterBean.class.getName());

    @EJB
    private FirmwareObjectFacade firmwareObjectFacade;

    /**
     * Overrides the class-level REQUIRES_NEW, so this method itself runs with no transaction and
     * none spans the whole loop.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void updateFirmware() {
        Iterator<Map.Entry<Long, FirmwareInfo>> it = FirmwareControllerBean.FIRMWARE_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, FirmwareInfo> fi = it.next();
            FirmwareObject fo = fi.getValue().getFirmwareObject();
            try {
                firmwareObjectFacade.edit(fo);
                // Flushing per entry makes a database failure show up for the entry that caused
                // it.
                firmwareObjectFacade.flush();
            } catch (Exception e) {
                // During shutdown the loop stops without removing anything from the caches.
                if (FirmwareControllerBean.stopped.get()) {
                    LOG.log(Level.WARNING, "Container is STOPPED, return from updateFirmware() method",
                            new Object[] {fo, e});
                    return;
                }
                LOG.log(Level.WARNING, "Unable to save {0} to DB due to: {1}. Removing firmware from cache",
                        new Object[] {fo, e});
                // Removing through the iterator keeps the iteration valid, and the same key is
                // dropped from LOWER_FIRMWARE_MAP so both maps lose the entry.
                it.remove();
                FirmwareControllerBean.LOWER_FIRMWARE_MAP.remove(fi.getKey());
            }
        }
    }

}
