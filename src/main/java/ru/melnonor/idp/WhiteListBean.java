/*
 * Stores and reads white or black lists of IMEIs for each connector. Saving replaces every row for
 * the connector, then pushes the same flag and IMEI array into the live connector found in the
 * connector map. Reading rebuilds the same map shape, with keys "white" and "imeis", from the
 * stored rows.
 */
package ru.melnonor.idp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.entities.WhiteList;
import ru.melnonor.idp.entities.WhiteListPK;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.facades.WhiteListFacade;

/**
 *
 * Сессионный бин для работы с белым списком.
 *
 * @see WhiteListFacade
 */
@Stateless
public class WhiteListBean implements WhiteListBeanRemote {

    @EJB
    WhiteListFacade whiteListFacade;

    @EJB
    ConnectorFacade connectorFacade;

    @EJB
    ObjFacade objFacade;

    @EJB
    private IDPConnectorMap connectorMap;

    /**
     * Сохранение белого списка для соединителя.
     *
     * @param connectorId соединитель
     * @param white признак белого списка
     * @param imeis список imei в соединителе
     *
     * @see #connectorMap
     */
    @Override
    public void save(int connectorId, boolean white, List<Long> imeis) {

        // Old rows are deleted and flushed before any inserts, so the pending deletes reach the
        // database ahead of new rows with the same (imei, connector) key.
        whiteListFacade.removeByConnector(connectorId);
        whiteListFacade.flush();

        // The array mirrors the input order, so the connector receives the IMEIs exactly as they
        // were saved.
        Long[] imeisAr = new Long[imeis.size()];
        int index = 0;
        for(Long imei: imeis) {
            final WhiteList wl = new WhiteList(
                new WhiteListPK(imei, connectorId),
                (short)(white ? 1 : 0)
            );
            whiteListFacade.create(wl);
            imeisAr[index] = imei;
            index++;
        }

        // Flushing before the connector is notified means the new rows are sent to the database
        // before the in-memory list changes.
        whiteListFacade.flush();

        //Обновим белый список в соединителе
        IDPConnector c = connectorMap.find(connectorId);
        // Only connectors that support white lists get the new list, while the database rows are
        // written either way.
        if(c.isWhiteList()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("white", white);
            m.put("imeis", imeisAr);
            c.readWhiteList(m);
        }
    }

    /**
     * Получить белый список для соединителя.
     *
     * @param connectorId соединитель
     * @return содержимое белого списка для соединителя
     */
    @Override
    public Map<String, Object> get(int connectorId) {
        final List<WhiteList> objs = whiteListFacade.findForConnectorId(connectorId);
        Map<String, Object> m = new LinkedHashMap<>();
        // An empty list reads as white with no IMEIs. Otherwise the first row's flag stands for
        // the whole list, since save writes one flag on every row.
        boolean white = true;
        if(!objs.isEmpty()) {
            final WhiteList wl = objs.get(0);
            if(0 == wl.getWhite())
                white = false;
        }
        // The IMEIs come from the composite keys and follow the order the facade returns the rows
        // in.
        Long[] imeis = new Long[objs.size()];
        int index = 0;
        for(WhiteList wl: objs) {
            final WhiteListPK pk = wl.getWhiteListPK();
            imeis[index] = pk.getImei();
            index++;
        }
        m.put("white", white);
        m.put("imeis", imeis);
        return m;
    }

}
