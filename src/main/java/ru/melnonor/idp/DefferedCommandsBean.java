package ru.melnonor.idp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.DefferedCommand;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.facades.DefferedCommandFacade;
import ru.melnonor.idp.facades.ObjFacade;

/**
 * Сессионный бин произвольных отложенных команд (commandIdx 0): они уходят на устройство при его
 * следующем входе.
 *
 * @see DefferedCommandFacade
 */
@Stateless
public class DefferedCommandsBean implements DefferedCommandsBeanRemote {

    @EJB
    private DefferedCommandFacade defferedCommandFacade;
    @EJB
    private ObjFacade objFacade;
    @EJB
    private IDPObjectsBean objectsBean;

    /**
     * Произвольные команды устройства.
     *
     * @param objectId imei
     * @return список {id, bin} в порядке id
     */
    @Override
    public Collection<Map<String, Object>> getArbitrary(Long objectId) {
        objectsBean.checkAccess(objectId);
        return defferedCommandFacade.findArbitraryCommands(objectId).stream().map(oo -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ((Number) oo[0]).intValue());
            m.put("bin", oo[1]);
            return m;
        }).collect(Collectors.toList());
    }

    @Override
    public void remove(List<Integer> commandIds) {
        // Elements are taken as Number: ids parsed from JSON may come as Integer or Long.
        for (Object id : commandIds) {
            DefferedCommand dc = defferedCommandFacade.find(((Number) id).longValue());
            if (dc != null) {
                objectsBean.checkAccess(dc.getImei().getImei());
                defferedCommandFacade.remove(dc);
            }
        }
    }

    /**
     * Ставит команду в очередь каждого устройства. channelType и expires не хранятся.
     *
     * @return id созданных команд
     */
    @Override
    public List<Integer> add(List<Long> objectIds, Integer channelType, Integer expires, String command) {
        List<Integer> ret = new ArrayList<>();
        // Elements are taken as Number: a small imei parsed from JSON arrives as Integer.
        for (Object o : objectIds) {
            long imei = ((Number) o).longValue();
            objectsBean.checkAccess(imei);
            Obj obj = objFacade.findReadOnly(imei);
            if (obj == null) {
                throw new IllegalArgumentException("object not found: " + imei);
            }
            DefferedCommand dc = new DefferedCommand();
            dc.setImei(obj);
            dc.setCommandIdx(0); // произвольная команда
            dc.setDcFunction(0);
            dc.setArguments(command);
            defferedCommandFacade.create(dc);
            defferedCommandFacade.flush();
            ret.add(dc.getId().intValue());
        }
        return ret;
    }

}
