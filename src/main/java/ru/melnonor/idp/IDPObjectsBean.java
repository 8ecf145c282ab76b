package ru.melnonor.idp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang3.exception.ExceptionUtils;

import ru.melnonor.bin2.stt.SttPartitions;
import ru.melnonor.bin2.stt.SttZones;
import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.ConnectorProperty;
import ru.melnonor.idp.entities.DefferedCommand;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.ObjectProperty;
import ru.melnonor.idp.entities.Session;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.DefferedCommandFacade;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.facades.SessionFacade;
import ru.melnonor.idp.firmware.FirmwareControllerBean;
import ru.melnonor.idp.server.remote.IDPObjectManagerBeanRemote;
import ru.melnonor.idp.server.sessioncache.SessionCacheBean;
import ru.melnonor.idp.server.sessioncache.SessionCacheBeanRemote;
import ru.melnonor.util.ThreadStopwatch;

/**
 * EJB для поиска объектов
 *
 */
@Stateless
@LocalBean
public class IDPObjectsBean implements IDPObjectsBeanRemote {

    private static final Logger LOGGER = Logger.getLogger(IDPObjectsBean.class.getName());

    @EJB
    private ObjFacade objFacade;
    @EJB
    private ConnectorsBean connectorsBean;
    @EJB
    private SessionFacade sessionFacade;
    @EJB
    private DefferedCommandFacade defferedCommandFacade;
    @EJB
    private IDPObjectManagerBeanRemote objectManagerBean;
    @EJB
    private ConnectorFacade connectorFacade;
    @EJB
    private FirmwareControllerBean firmwareControllerBean;
    @EJB
	private SessionCacheBeanRemote sessionCacheBean;    

    /**
     * Проверить доступ к объекту для текущего пользователя
     *
     * @param imei
     */
    public void checkAccess(Long imei) {
        Session s = sessionFacade.lastForImei(imei);
        if (s == null) {
            return;
        }
        ArrayList<Connector> connectors = connectorsBean.getConnectorsForCurrentUser();
        if (!connectors.contains(s.getConnectorId())) {
            throw new SecurityException();
        }
    }

    /**
     * Находит объекты, относящиеся к текущему пользователю, по списку like. Для
     * каждого объекта находит последнюю сессию.
     *
     * @param like список для поиска
     * @param onlyImeiContains если TRUE, то в список like включаются только объекты, 
     * которые содержат like в imei, иначе ищутся все объекты с imei или extId содержащим like
     * @return список объектов с подключениями
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Collection<Map<String, Object>> forCurrentUser(Collection<String> like, Boolean onlyImeiContains) {
        
    	ThreadStopwatch.start();
        Map<Long, Session> cache = SessionCacheBean.SESSION_CACHE;
        ThreadStopwatch.stamp("read cache: " + cache.size());        
        ArrayList<Connector> con = connectorsBean.getConnectorsForCurrentUser(); 
        ThreadStopwatch.stamp("read connectors: " + con.size());
        List<Object[]> info = new ArrayList<>();
        if (like == null) {
            info = objFacade.allObjectsInfo(); // отфильтровать по con сделать на уровне БД?
        } else {
        	for (String l : like) {
        		if (onlyImeiContains) {
        			info.addAll(objFacade.findOnlyImeiContains(l));
        		}
        		else {
        			info.addAll(objFacade.findForImeiOrExtId(l));
        		}
        	}
        }
        ThreadStopwatch.stamp("read objects: " + info.size());
        Map<Long, Object[]> statuses = Collections.emptyMap();
        try {
        	statuses = firmwareControllerBean.getStatuses(info);
        }
        catch (Exception e) {
        	LOGGER.log(Level.WARNING, "No statuses available due to: {0}", ExceptionUtils.getRootCause(e).getMessage());
        }
        ThreadStopwatch.stamp("got statuses");
        
        Collection<Map<String, Object>> ret = new ArrayList<>();
        for (Object[] oo : info) {
        	Long imei = (Long)oo[0];
        	Session s = cache.get(imei);
        	if (s != null && !con.contains(s.getConnectorId())) {
            	continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            if (s != null) { 
            	Map<String, Object> ms = new LinkedHashMap<>();
            	ms.put("uuid", s.getUuid());
            	ms.put("imei", imei);            	
            	Long connectedAt = (s.getConnectedAt() != null)? s.getConnectedAt().getTime() : null;
            	ms.put("connectedAt", connectedAt);            	
            	Long disconnectedAt = (s.getDisconnectedAt() != null)? s.getDisconnectedAt().getTime() : null;
            	ms.put("disconnectedAt", disconnectedAt);
            	if (disconnectedAt == null && connectedAt != null) {
            		Long connectionTime = new Date().getTime() - connectedAt;
            		if (connectionTime > 0)
            			ms.put("connectionTime", connectionTime);
            	}
            	int idx = con.indexOf(s.getConnectorId());
            	if (idx != -1) {            		
            		Connector c = con.get(idx);
            		ms.put("connectorId", c.getId());
            		ms.put("connectorName", c.getName());
            		ms.put("connectorType", c.getTypeId().getName());
            		ms.put("connectorProtocol", c.getProtocolId().getName());
            	}
            	m.put("lastSession", ms);
            }
            m.put("imei", imei);
            m.put("name", oo[1]);
            m.put("firmware", oo[2]);
            m.put("password", oo[3]);
            m.put("extId", oo[4]);
            Object[] status = statuses.get(imei);
            if (status != null) {
            	m.put("firmwareUploadStatus", status[0]);
                m.put("firmwareUploadPercent", status[1]);
            }            
            ret.add(m);
        }
        ThreadStopwatch.release("built result");
        return ret;
    }

    /**
     * Устанавливает пароли устройств. Формат m:<br> {<br>
     * &nbsp;"connectorId": 2, // ИД протокольного подключения<br>
     *	&nbsp;"objects": { // Мапка объектов, где<br>
     *	&nbsp;&nbsp;&nbsp;&nbsp;"9001": "678", // extId: паарль<br>
     *	&nbsp;&nbsp;&nbsp;&nbsp;"9002": "234678"<br>
     *	&nbsp;&nbsp;&nbsp;&nbsp;"9003": "9024147"<br>
     *	&nbsp;}<br>
     * } <br>
     *
     * @param m мапка со структурой запроса
     * @return Map с результатами. TODO: пока нет результатов, м/б список 
     * ошибок, тогда Map не нужна..
     */
    public Map<String, Object> setPassword(Map<String, Object> m) {
        HashMap<String, Object> ret = new HashMap<>();
        Integer connectorId = (Integer)m.get("connectorId");
        Connector c = connectorFacade.find(connectorId);
        if (c == null) {
            throw new IllegalArgumentException("Connector not found: " + connectorId);
        }
        ArrayList<Connector> userConnectors = connectorsBean.getConnectorsForCurrentUser();
        if (!userConnectors.contains(c)) {
            throw new IllegalArgumentException("Access denied for connector: " + connectorId);
        }
        String ccode = c.getProtocolId().getCode(); 
        if (Stream.of("KONTAKT", "CSD", "SMS").noneMatch(t -> t.equalsIgnoreCase(ccode))) {
            throw new IllegalArgumentException("Illegal connector type: " + ccode);
        }
        Integer objPrefix = null;
        for (ConnectorProperty cp : c.getConnectorPropertyCollection()) {
            if ("OBJECT_PREFIX".equals(cp.getConnectorPropertyPK().getPropertyKey())) {
                objPrefix = Integer.parseInt(cp.getPropertyValue());
                break;
            }
        }
        if (objPrefix == null) {
            throw new IllegalArgumentException("OBJECT_PREFIX property not found for connectorId: " + connectorId);
        }
        Map<String, String> objects = ((Map<String, String>)m.get("objects"));
        for (Map.Entry<String, String> entry : objects.entrySet()) {
            Integer extId = null;
            try {
                extId = Integer.parseInt(entry.getKey());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Can not parse extId: " + entry.getKey());
            }
            String password = entry.getValue();
            long imei = 0;
            try {
                imei = SurrogateImei.from4(extId, objPrefix, "1");
            } catch (SurrogateImei.SurrogateImeiException ex) {
                LOGGER.log(Level.SEVERE, "Can not build imei for object: " + extId, ex);
                throw new IllegalArgumentException("Can not build imei for object: " + extId);
            }
            Obj o = objFacade.find(imei);
            if (o == null) { // не существует, создать
                objFacade.doCreate(imei, extId, password, null, "obj-" + imei, c, new HashMap<>());
                LOGGER.log(Level.INFO, "Object created. extId: {0} imei: {1}", new Object[]{extId, imei});
            } else { // существует конектор хотя-бы для одного абонента, установить ему полученный пароль
                Session s = sessionFacade.lastForImei(o.getImei());
                if (s != null) {
                    Connector sc = s.getConnectorId();
                    if (!userConnectors.contains(sc)) {
                        throw new IllegalArgumentException("Access denied for object: " + extId);
                    }
                    o.setPassword(password);
                    LOGGER.log(Level.INFO, "Password for object is set. extId: {0} imei: {1}", new Object[]{extId, imei});
                } else {
                    throw new IllegalArgumentException("No session yet for object: " + extId);
                }
            }
        }
        return ret;
    }    
    
    /**
     * Установить пароль для устройства
     *
     * @param o Объект-устройство
     * @param password пароль
     */
    @Override
    public void password(Obj o, String password) {
        checkAccess(o.getImei());
        Obj object = objFacade.find(o.getImei());
        if (object == null) {
            throw new IllegalArgumentException("Object " + o.getImei() + " not found");
        }

        object.setPassword(password);
        objFacade.edit(object);
        objFacade.flush();
    }

    /**
     * Преобразует в JSON формат
     */
    private final Function<? super Obj, ? extends Map<String, Object>> objMapper = (Obj o) -> {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("imei", o.getImei());
        m.put("name", o.getName());
        m.put("firmware", o.getFirmware());
        m.put("password", o.getPassword());
        m.put("extId", o.getExtId());
        m.put("properties", new ArrayList<ObjectProperty>(o.getObjectPropertyCollection())
                .stream().collect(Collectors.toMap(op -> {
                    return op.getObjectPropertyPK().getPropertyKey();
                }, op -> {
                    return op.getPropertyValue();
                })
                )
        );
        return m;
    };

    /**
     * Создать устройство
     *
     * @param m
     * @return
     */
    @Override
    public Map<String, Object> create(Map<String, Object> m) {
        return objMapper.apply(objFacade.create(m));
    }

    /**
     * Обновить устройство
     *
     * @param m
     * @return
     */
    @Override
    public Map<String, Object> update(Map<String, Object> m) {
        checkAccess(Long.valueOf(m.getOrDefault("imei", "0L").toString()));
        return objMapper.apply(objFacade.update(m));
    }

    /**
     * Удалить устройство
     *
     * @param o Объект-устройство
     */
    @Override
    public void delete(Obj o) {
        checkAccess(o.getImei());
        objectManagerBean.disconnectDevice(o.getImei());        // Выкинем устройство из кеша
        sessionCacheBean.removeByImei(o.getImei());
        firmwareControllerBean.removeByImei(o.getImei()); // TODO очередь?
        o = objFacade.find(o.getImei());
        if (o == null) {
            return;
        }
        sessionFacade.deleteAll(Optional.ofNullable(o.getSessionCollection()).orElse(Collections.emptyList()));
        Optional.ofNullable(o.getSessionCollection()).orElse(Collections.emptyList()).clear();
        objFacade.remove(o);
    }

    /**
     * Поставить на охрану выбранный ШС на устройстве
     *
     * @param o Объект-устройство
     * @param area Номер ШС (либо его раздела, если Уточа или Лайнер)
     * @return true, если получилось
     */
    @Override
    public boolean arm(Obj o, int area) {
        return setAreaState(o, area, true);
    }

    /**
     * Снять с охраны выбранный ШС на устройстве
     *
     * @param o Объект-устройство
     * @param area Номер ШС (либо его раздела, если Уточа или Лайнер)
     * @return true, если получилось
     */
    @Override
    public boolean disarm(Obj o, int area) {
        return setAreaState(o, area, false);
    }

    /**
     * Получить состояние по охране ШС на устройстве
     *
     * @param o Объект-устройство
     * @return null, если устройство не существует или оно не подключено, иначе
     * мапка типа Номер шса (либо её раздела, если Уточа или Лайнер) -> 1
     * (поставлен на охрану) или 0 (сняли с охраны)
     */
    @Override
    public Map<Integer, Integer> areasState(Obj o) {
        checkAccess(o.getImei());
        return objectManagerBean.getAreasState(o.getImei());
    }

    @Override
    public List<SttZones> getSttZones(Obj o) {
        checkAccess(o.getImei());
        return objectManagerBean.getSttZones(o.getImei());
    }

    @Override
    public Map<Integer, SttPartitions> getSttPartitions(Obj o) {
        checkAccess(o.getImei());
        return objectManagerBean.getSttPartitions(o.getImei());
    }

    /**
     * Установить новое состояние ШС
     *
     * @param o Объект-устройство
     * @param area Номер ШС (либо его раздела, если Уточа или Лайнер)
     * @param state Новое состояние
     * @return true, если установлено
     */
    public boolean setAreaState(Obj o, int area, boolean state) {
        checkAccess(o.getImei());
        return objectManagerBean.setAreaState(o.getImei(), area, state);
    }

    /**
     * Отключить устройство, если нет активной сессии - ничего не делать
     *
     * @param imei Идентификатор устройства
     */
    @Override
    public void disconnect(long imei) {
        checkAccess(imei);
        objectManagerBean.disconnectDevice(imei);
    }

    /**
     * Получить состояние объекта (попытка соединения и/или опроса)
     *
     * @param imei Идентификатор устройства
     * @return всегда null
     */
    @Override
    public Map<String, Object> getDeviceInfo(String imei) {
        return null;
    }

    //=========================== Выходы =========================
    /**
     * Получить состояние выхода out
     *
     * @param o Объект-устройство
     * @param out Номер состояния
     * @return 0, если свободен, 1 если заблокирован и -1 если не найден
     */
    @Override
    public int outState(Obj o, int out) {
        checkAccess(o.getImei());
        return objectManagerBean.getOutState(o.getImei(), out)[0];
    }

    /**
     * Заблокировать выход на уровне щита
     *
     * @param o Объект-устройство
     * @param out Номер состояния
     * @return true в случае успеха
     */
    @Override
    public boolean block(Obj o, int out) {
        checkAccess(o.getImei());
        return objectManagerBean.setOutState(o.getImei(), out, true);
    }

    /**
     * Разблокировать выход на уровне щита
     *
     * @param o Объект-устройство
     * @param out Номер состояния
     * @return true в случае успеха
     */
    @Override
    public boolean unblock(Obj o, int out) {
        checkAccess(o.getImei());
        return objectManagerBean.setOutState(o.getImei(), out, false);
    }

    //=========================== Следование =========================
    /**
     * Получить текущее состояние режима "следование"
     *
     * @param imei Идентификатор устройства
     * @return код
     */
    @Override
    public int getFollowedState(long imei) {
        checkAccess(imei);
        return objectManagerBean.getFollowState(imei);
    }

    /**
     * Установить новое состояние режима "следование"
     *
     * @param imei Идентификатор устройства
     * @param state включить (true) / выключить (false)
     * @return true, если команда принята, false - если он не подключен в данный
     * момент
     */
    public boolean setFollowedState(long imei, boolean state) {
        checkAccess(imei);
        if (getFollowedState(imei) == 0) { // не подключен
            try { // поставить в очередь отложенных команд
                Obj obj = objFacade.findReadOnly(imei);
                if (obj == null) {
                    throw new IllegalArgumentException();
                }
                DefferedCommand dc = new DefferedCommand();
                dc.setImei(obj);
                dc.setCommandIdx(1458); // пакетная команда
                dc.setDcFunction(3); // setter
                Map<String, Object> arguments = new HashMap<>();
                arguments.put("state", state);
                ObjectMapper om = new ObjectMapper();
                dc.setArguments(om.writeValueAsString(arguments));
                defferedCommandFacade.create(dc);
                return true;
            } catch (JsonProcessingException ex) {
                LOGGER.log(Level.SEVERE, "can not save deffered command", ex);
                throw new IllegalArgumentException(ex);
            }
        } else { // подключен в данный момент
            return objectManagerBean.setFollowState(imei, state);
        }
    }

    public List<Long> setFollowedState(List<Long> imeis, boolean state) {
        for (Iterator<Long> it = imeis.iterator(); it.hasNext();) {
            Long imei = it.next();
            if (!setFollowedState(imei, state)) {
                it.remove();
            }
        }
        return imeis;
    }

    public void firmwareUpdateOn(List<Long> imeis) {
        imeis.stream().forEach(imei -> {
            checkAccess(imei);
            firmwareControllerBean.setUpdating(imei, true);
        });
    }

    public void firmwareUpdateOff(List<Long> imeis) {
        imeis.stream().forEach(imei -> {
            checkAccess(imei);
            firmwareControllerBean.setUpdating(imei, false);
        });
    }

    /**
     * Возвращает статус обновления прошивки для imei
     *
     * @param imei
     * @param percent
     * @return
     */
    public int firmwareUpdateStatus(Long imei, AtomicInteger percent) {
        return firmwareControllerBean.getStatus(imei, percent);
    }
    
    /**
     * Получить состояние всех аналоговых выходов  (на контакте следит по всем 10 выходам, на телтонике по "количеству переменных)
     * @param imei
     * @return мапка (номер_выхода => состояние_выхода0 или -1, если информации нет,  null если никогда не следили, 0 - если не подключен и В40 
     */
    public Map<Integer,Object> getOutAttr(long imei) {
    	checkAccess(imei);
        return objectManagerBean.getOutAttr(imei);
    }    

    /**
     * Получить состояние аналогового выхода  (на контакте следит по всем 10 выходам, на телтонике по "количеству переменных)
     * @param imei
     * @return {"code", "value", "vabbr"}, code - код ошибки (0 все в порядке, <0 ошибка)
     */
    @Override
	public Map<String, Object> getOutState(long imei, int outNum) {
    	checkAccess(imei);
        return Optional.ofNullable(objectManagerBean.getOut(imei, outNum)).orElseThrow(IllegalArgumentException::new);
	}   
    
    /**
     * Установить состояние аналогового выхода  (на контакте следит по всем 10 выходам, на телтонике по "количеству переменным)
     * @param imei
     * @param outNum
     * @param set
     * @return <0 ошибка, 0 - в очереди на исполнение, >0 номер ответа (для конкатно - DeviceAnswers NONE)
     */
    @Override
	public Map<String, Object> setOutState(long imei, int outNum, boolean set) {
    	checkAccess(imei);
        return Optional.ofNullable(objectManagerBean.setOut(imei, outNum, set)).orElseThrow(IllegalArgumentException::new);
	}

    @Override
	public Map<String, Object> lock(long imei, boolean lock, String message) {
		checkAccess(imei);
        return Optional.ofNullable(objectManagerBean.lock(imei, lock, message)).orElseThrow(IllegalArgumentException::new);
	}

    @Override
    public boolean lockState(long imei) {
		checkAccess(imei);
        return objectManagerBean.lockState(imei);
	}

    @Override
	public Map<Integer, Object> getTemperature(long imei) {
    	checkAccess(imei);
        return objectManagerBean.getTemperature(imei);
	}

    @Override
	public Map<String, Object> getElMeterCnt(long imei) {
    	checkAccess(imei);
        return objectManagerBean.getElMeterCnt(imei);
	}

}
