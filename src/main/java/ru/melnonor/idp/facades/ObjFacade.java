/*
 * Creates, updates and queries tracked objects keyed by IMEI. create and update parse a loosely
 * typed map and resolve the connector through ConnectorFacade. They then write the object, attach
 * a new Session through SessionFacade that is recorded as already disconnected, and replace the
 * object's property collection, flushing after each stage. The remaining methods are read queries
 * over the objects table, a bulk stamp of the last-disconnect time, and a firmware setter that
 * changes the managed entity directly.
 */
package ru.melnonor.idp.facades;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.ObjectProperty;
import ru.melnonor.idp.entities.Session;

@Stateless
public class ObjFacade extends AbstractFacade<Obj> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @EJB
    private ConnectorFacade connectorFacade;

    @EJB
    private SessionFacade sessionFacade;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public ObjFacade() {
        super(Obj.class);
    }

    /**
     * imei must be a Long or an Integer; any other type throws IllegalArgumentException without a
     * message, and a missing key throws one with a message. The connector is looked up before
     * imei's type is checked. A connectorId that resolves to no connector fails later, in
     * doCreate. extId, if present, must be an Integer, or the cast throws ClassCastException.
     * Otherwise it defaults to Obj.extIdFromIMEI(imei), which orElse computes even when extId is
     * given. name defaults to "Object (<imei>)", so imei 42 gives "Object (42)".
     */
    public Obj create(Map<String, Object> m) {
        Long imei;
        Object imeiObj = Optional.ofNullable(m.get("imei")).orElseThrow(() -> new IllegalArgumentException("imei is not specified"));
        Connector c = connectorFacade.find(Optional.ofNullable(m.get("connectorId")).orElseThrow(() -> new IllegalArgumentException("connector not found")));
        if (imeiObj instanceof Long) {
            imei = (Long) imeiObj;
        } else if (imeiObj instanceof Integer) {
            imei = ((Integer) imeiObj).longValue();
        } else {
            throw new IllegalArgumentException();
        }
        Integer extId = (Integer) Optional.ofNullable(m.get("extId")).orElse(Obj.extIdFromIMEI(imei));
        String password = (String) m.get("password");
        String firmware = (String) m.get("firmware");
        String name = (String) m.getOrDefault("name", "Object (" + imei + ")");
        Map<String, Object> props = (Map<String, Object>) m.getOrDefault("properties", new HashMap<>());
        Obj o = doCreate(imei, extId, password, firmware, name, c, props);

        return o;
    }

    /**
     * The object is persisted before the session so that the session can refer to it. The session
     * gets a random UUID, and disconnectedAt is set to the same time it was created with.
     */
    public Obj doCreate(Long imei, Integer extId, String password, String firmware, String name, Connector c, Map<String, Object> properties) {
        Obj o = new Obj(imei);
        o.setExtId(extId);
        o.setPassword(password);
        o.setFirmware(firmware);
        o.setName(name);
        
        // Starts with an empty list so that the new session can be added to it in memory below.
        o.setSessionCollection(new ArrayList<>());
        create(o);
        
        Date now = new Date();
        Session s = new Session(UUID.randomUUID().toString(), now);
        s.setDisconnectedAt(now);
        s.setImei(o);
        // A null connector throws here, after create(o) has already run.
        s.setConnectorId(Optional.ofNullable(c).orElseThrow(() -> new IllegalArgumentException("connector not found")));
        sessionFacade.create(s);
        o.getSessionCollection().add(s);
        // This flush sends the object and its session to the database before any properties are
        // attached.
        flush();
        
        // Replaces the property collection with new ObjectProperty rows keyed by imei and property
        // name. Each value is stored as its toString text, so a null value throws
        // NullPointerException.
        o.setObjectPropertyCollection(properties.entrySet().stream().map((e) -> {
            ObjectProperty op = new ObjectProperty(o.getImei(), e.getKey());
            op.setPropertyValue(e.getValue().toString());
            return op;
        })
        .collect(Collectors.toList()));
        flush();
        
        return o;
    }
    
    /**
     * Parses the map as create does, but loads the existing object with find; an unknown imei
     * gives null and the first setter then throws NullPointerException. Keys absent from the map
     * are not kept from the stored object: password and firmware become null, and name and extId
     * take their defaults.
     */
    public Obj update(Map<String, Object> m) {
        Long imei;
        Object imeiObj = Optional.ofNullable(m.get("imei")).orElseThrow(() -> new IllegalArgumentException("imei is not specified"));
        Connector c = connectorFacade.find(Optional.ofNullable(m.get("connectorId")).orElseThrow(() -> new IllegalArgumentException("connector not found")));
        if (imeiObj instanceof Long) {
            imei = (Long) imeiObj;
        } else if (imeiObj instanceof Integer) {
            imei = ((Integer) imeiObj).longValue();
        } else {
            throw new IllegalArgumentException();
        }
        
        Obj o = find(imei);
        
        o.setExtId((Integer) Optional.ofNullable(m.get("extId")).orElse(Obj.extIdFromIMEI(imei)));
        o.setPassword((String) m.get("password"));
        o.setFirmware((String) m.get("firmware"));
        o.setName((String) m.getOrDefault("name", "Object (" + imei + ")"));
        // In memory, the session list is replaced by a new one that will hold only the session
        // created below.
        o.setSessionCollection(new ArrayList<>());
        edit(o);
        
        Date now = new Date();
        Session s = new Session(UUID.randomUUID().toString(), now);
        s.setDisconnectedAt(now);
        s.setImei(o);
        s.setConnectorId(Optional.ofNullable(c).orElseThrow(() -> new IllegalArgumentException("connector not found")));
        sessionFacade.create(s);
        o.getSessionCollection().add(s);
        flush();
        
        Map<String, Object> props = (Map<String, Object>) m.getOrDefault("properties", new HashMap<>());
        o.setObjectPropertyCollection(props.entrySet().stream().map((e) -> {
            ObjectProperty op = new ObjectProperty(o.getImei(), e.getKey());
            op.setPropertyValue(e.getValue().toString());
            return op;
        })
        .collect(Collectors.toList()));
        flush();
        
        return o;
    }

    /**
     * Bulk JPQL update: every object whose lastDisconnected is null gets the current time. It
     * bypasses the persistence context, so Obj instances that are already loaded keep their old
     * values.
     */
    public void setLastSeenNow() {
        getEntityManager().createQuery("update Obj o set o.lastDisconnected = :d where o.lastDisconnected is null")
          .setParameter("d", new Date())
          .executeUpdate();
    }

    public List<Obj> findByExtId(Integer extId) {
        return em.createQuery("select obj from Obj obj where obj.extId = :extId", Obj.class)
          .setParameter("extId", extId)
          .getResultList();
    }

    public List<Long> allImei() {
        return getEntityManager().createNativeQuery("select imei from objects").getResultList();
    }
    
    /**
     * Each row holds the eight columns in the listed order, with rows sorted by imei; callers
     * index into the arrays by that order.
     */
    public List<Object[]> allObjectsInfo() {
        return getEntityManager().createNativeQuery("select imei, name, firmware, password, ext_id, last_connected, last_disconnected, connector_id"
                                            + " from objects"
                                            + " order by imei"
                                          ).getResultList();
    }

    /**
     * Prefix match on the decimal text of imei or ext_id: q "86" matches imei 861234 but not 186.
     * Any % or _ in q also acts as a LIKE wildcard. The #name placeholders are EclipseLink's named
     * parameters for native queries.
     */
    public List<Object[]> findForImeiOrExtId(String q) {
        return getEntityManager().createNativeQuery("select imei, name, firmware, password, ext_id, last_connected, last_disconnected, connector_id"
                                            + " from objects"
                                            + " where cast(imei as char) like #qImei"
                                            + " or cast(ext_id as char) like #qExtId"
                                          )
          .setParameter("qImei", q+"%")
          .setParameter("qExtId", q+"%")
          .getResultList();
    }

    /**
     * Substring match on imei only: q "12" matches both 121 and 9120.
     */
    public List<Object[]> findOnlyImeiContains(String q) {
        return getEntityManager().createNativeQuery("select imei, name, firmware, password, ext_id, last_connected, last_disconnected, connector_id"
                                            + " from objects"
                                            + " where cast(imei as char) like #qImei"
                                          )
          .setParameter("qImei", "%" + q+"%")
          .getResultList();
    }

    /**
     * Changes the managed entity without calling edit, so the new firmware is written when the
     * persistence context flushes. An unknown imei throws NullPointerException.
     */
    public void fixFirmware(long imei, String firmware) {
        find(imei).setFirmware(firmware);
    }
}
