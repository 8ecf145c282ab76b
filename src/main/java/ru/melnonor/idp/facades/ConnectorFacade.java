/*
 * Manages connectors and their routes through JPA. It creates and edits a connector together with
 * its property rows, replaces a route's properties and translations, and toggles run state. Read
 * queries cover restore backlogs, queue sizes, ownership and protocol codes. Writers look up the
 * referenced groups, protocols, types and recovery policies through injected facades, and keep the
 * in-memory relations in step with the rows: the connector sits in its group's collection and each
 * property in the connector's collection. Several writers run in a new transaction of their own
 * and flush, so that earlier inserts or deletes reach the database before the rows that depend on
 * them.
 */
package ru.melnonor.idp.facades;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.CacheUsage;
import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.ConnectorGroup;
import ru.melnonor.idp.entities.ConnectorProperty;
import ru.melnonor.idp.entities.ConnectorPropertyPK;
import ru.melnonor.idp.entities.ConnectorType;
import ru.melnonor.idp.entities.LastPacket;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.entities.Protocol;
import ru.melnonor.idp.entities.RecoveryPolicy;
import ru.melnonor.idp.entities.RouteProperty;
import ru.melnonor.idp.entities.RoutePropertyPK;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.entities.RouteTablePK;
import ru.melnonor.idp.entities.Translation;
import ru.melnonor.idp.entities.TypeProperty;
import ru.melnonor.idp.entities.User;

/**
 * Stateless session bean: the container injects the persistence context and the sibling facades,
 * so an instance holds no per-caller state.
 */
@Stateless
public class ConnectorFacade extends AbstractFacade<Connector> {

  private static final Logger LOGGER=Logger.getLogger("ru.melnonor.idp.facades.ConnectorFacade");

  @PersistenceContext(unitName = "ru.melnonor.idp_PU")
  private EntityManager em;

  @EJB
  private ProtocolFacade protocolFacade;

  @EJB
  private ConnectorTypeFacade connectorTypeFacade;

  @EJB
  private ConnectorGroupFacade connectorGroupFacade;

  @EJB
  private RouteTableFacade routeTableFacade;

  @EJB
  private RoutePropertyFacade routePropertyFacade;
  
  @EJB
  private TranslationFacade translationFacade;

  @EJB
  private ConnectorPropertyFacade connectorPropertyFacade;

  @EJB
  private RecoveryPolicyFacade recoveryPolicyFacade;

  @EJB
  private LastPacketFacade lastPacketFacade;

  @EJB
  private PacketDumpFacade packetDumpFacade;

  @EJB
  private UserFacade userFacade;

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public ConnectorFacade() {
    super(Connector.class);
  }

  /**
   * Runs in its own new transaction, suspending any caller transaction. groupId, protocolId,
   * typeId and properties are required keys, and a missing one throws IllegalArgumentException
   * before anything is written, as does a null property value.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public Connector create(Map<String, Object> m) {
    Connector c=new Connector();
    ConnectorGroup cg = connectorGroupFacade.find(Optional.ofNullable(m.get("groupId"))
      .orElseThrow(() -> new IllegalArgumentException("group not found")));
    Protocol p=protocolFacade.find(Optional.ofNullable(m.get("protocolId"))
      .orElseThrow(() -> new IllegalArgumentException("protocol not found")));
    ConnectorType ct=connectorTypeFacade.find(Optional.ofNullable(m.get("typeId"))
      .orElseThrow(() -> new IllegalArgumentException("connector type not found")));
    // The cast unboxes the value; when the key is absent the result is false.
    boolean isStarted=(boolean)m.getOrDefault("isStarted", false);
    Map<String, Object> properties = (Map)Optional.ofNullable(m.get("properties"))
        .orElseThrow(() -> new IllegalArgumentException("properties not found"));
    // проверяем, чтобы не было null
    properties.entrySet().stream()
      .forEach(entry -> {
        String key=entry.getKey();
        Object value=entry.getValue();
        if (value == null) {
          throw new IllegalArgumentException("property value is null for key: " + key);
        }
      });
    // Defaults when keys are absent: name is 'New connector' and isOutbound is false.
    c.setName((String)m.getOrDefault("name", "New connector"));
    c.setGroupId(cg);
    c.setProtocolId(p);
    c.setTypeId(ct);
    c.setIsOutbound((Boolean)m.getOrDefault("isOutbound", false));
    c.setStarted(isStarted);
    // The connector is persisted and flushed before any property is built, because each property
    // key embeds c.getId().
    create(c);
    flush();
    c.setConnectorPropertyCollection(new ArrayList());
    // Every key declared by the connector type must be supplied. Each one is removed from the
    // caller's properties map, so only extra keys remain afterwards. Example: the type declares
    // host and port and the input has host, port and debug; host and port are stored here and
    // debug by the stream below. Input without port throws 'missed property: port', and that
    // unchecked exception makes the container roll back the connector insert.
    for (TypeProperty tp:ct.getTypePropertyCollection()) {
      String key=tp.getTypePropertyPK().getPropertyKey();
      Object val=properties.remove(key);
      ConnectorProperty cp=new ConnectorProperty(new ConnectorPropertyPK(c.getId(), key),
        Optional.ofNullable(val)
        .orElseThrow(() -> new IllegalArgumentException("missed property: "+key))
        .toString());
      cp.setConnector(c);
      connectorPropertyFacade.upsert(cp); // PERSIST
      c.getConnectorPropertyCollection().add(cp);
    }
    // Keys left over after the type-declared ones become additional properties, with values stored
    // via toString.
    properties.entrySet().stream()
          .map(e -> {
            String key=e.getKey();
            Object value=e.getValue();
            ConnectorProperty cp=new ConnectorProperty(new ConnectorPropertyPK(c.getId(), key));
            cp.setPropertyValue(value.toString());
            return cp;
          })
          .map(cp -> {
            cp.setConnector(c);
            return cp;
          })
          .map(cp -> {
            connectorPropertyFacade.upsert(cp); // PERSIST
            return cp;
          })
          .forEach(cp -> c.getConnectorPropertyCollection().add(cp));
    // Adds the new connector to its group's collection, so the in-memory group matches the
    // database.
    cg.getConnectorCollection().add(c);
    return c;
  }

  /**
   * Loads the connector by id; an absent id key throws. Only fields present in the map are
   * overwritten and the rest keep their current values. All existing properties are then replaced
   * by the given ones, in a new transaction of its own.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public Connector update(Map<String, Object> m) {
    Connector c = find(Optional.ofNullable(m.get("id")).orElseThrow(() -> new IllegalArgumentException("id missed")));
    if (c == null) {
      throw new IllegalArgumentException("connector not found: " + m.get("id"));
    }
    // The connector leaves its old group's collection first and is put back into whichever group
    // is assigned at the end.
    c.getGroupId().getConnectorCollection().remove(c);
    // An absent groupId, protocolId or typeId is looked up as 0. Whenever a lookup yields null,
    // the current reference is kept.
    ConnectorGroup cg = Optional.ofNullable(connectorGroupFacade.find(m.getOrDefault("groupId", 0))).orElse(c.getGroupId());
    Protocol p = Optional.ofNullable(protocolFacade.find(m.getOrDefault("protocolId", 0))).orElse(c.getProtocolId());
    ConnectorType ct = Optional.ofNullable(connectorTypeFacade.find(m.getOrDefault("typeId", 0))).orElse(c.getTypeId());
    // A present but null isStarted also falls back to the current value.
    boolean isStarted = Optional.ofNullable((Boolean)m.getOrDefault("isStarted", c.isStarted())).orElse(c.isStarted());
    // Without a properties key the map is empty, so after the wipe below the connector ends up
    // with no properties at all.
    Map<String, Object> properties = (Map) m.getOrDefault("properties", new HashMap<>());
    c.setName((String) m.getOrDefault("name", c.getName()));
    c.setGroupId(cg);
    c.setProtocolId(p);
    c.setTypeId(ct);
    c.setIsOutbound((Boolean) m.getOrDefault("isOutbound", c.getIsOutbound()));
    c.setStarted(isStarted);
    // рушим все текущие пропертя коннектора в БД
    connectorPropertyFacade.removeAll(c.getConnectorPropertyCollection());
    c.getConnectorPropertyCollection().clear();
    // The flush pushes the deletes out before the inserts, because the new rows reuse the same
    // (connector id, key) primary keys.
    flush();
    // теперь надо закачать новые
    properties.entrySet().stream()
        .forEach((e) -> {
          // Unlike create, no type-declared keys are enforced here, and each given key is inserted
          // with create rather than upsert.
          ConnectorProperty cp = new ConnectorProperty(new ConnectorPropertyPK(c.getId(), e.getKey()), e.getValue().toString());
          cp.setConnector(c);
          connectorPropertyFacade.create(cp);
          c.getConnectorPropertyCollection().add(cp);
        });
    // возвращаем коннектор в коллекцию его группы
    if (!cg.getConnectorCollection().contains(c))
      cg.getConnectorCollection().add(c);
    return c;
  }

  /**
   * Creates or replaces the route from connector 'from' to connector 'to' in a new transaction.
   * Both connectors and the recovery policy must exist, otherwise IllegalArgumentException is
   * thrown. The route's properties and translations are fully replaced by the given maps, whose
   * values are cast to String. The source connector is returned.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public Connector route(Integer from, Integer to, Integer recoveryPolicyId, Map<String, Object> properties, Map<String, Object> translations) {
    Connector cf=find(from);
    if (cf == null) {
      throw new IllegalArgumentException("connector not found: "+from);
    }
    Connector ct=find(to);
    if (ct == null) {
      throw new IllegalArgumentException("connector not found: "+to);
    }
    RecoveryPolicy rp=recoveryPolicyFacade.findReadOnly(recoveryPolicyId);
    if (rp == null) {
      throw new IllegalArgumentException("recovery policy not found: "+recoveryPolicyId);
    }
    // обновляем роут
    RouteTablePK pk=new RouteTablePK(from, to);
    // A missing route is built in memory with empty collections; the upsert at the end persists
    // it.
    RouteTable rt=routeTableFacade.find(pk);
    if (rt == null) {
      rt=new RouteTable(from, to);
      rt.setRoutePropertyCollection(new ArrayList<>());
      rt.setTranslationCollection(new ArrayList<>());
    }
    rt.setRecoveryPolicyId(rp);
    // рушим текущие проперти маршрута в БД
    routePropertyFacade.removeAll(rt.getRoutePropertyCollection());
    rt.getRoutePropertyCollection().clear();
    
    for (Map.Entry<String, Object> e: properties.entrySet()) {
      // The property key combines both connector ids with the map key.
      RouteProperty pp=new RouteProperty(new RoutePropertyPK(from, to, e.getKey()), (String)e.getValue());
      pp.setRouteTable(rt);
      routePropertyFacade.create(pp);
      rt.getRoutePropertyCollection().add(pp);
    }
    // рушим текущие трансляции маршрута в БД
    translationFacade.removeAll(rt.getTranslationCollection());
    rt.getTranslationCollection().clear();
    
    for (Map.Entry<String, Object> entrySet:translations.entrySet()) {
      String translateFrom=entrySet.getKey();
      Object translateTo=entrySet.getValue();
      // Each map entry becomes one translation: the entry's key is the source value and its value
      // the target.
      Translation t=new Translation(from, to, translateFrom);
      t.setTranslateTo((String)translateTo);
      t.setRouteTable(rt);
      translationFacade.create(t);
      rt.getTranslationCollection().add(t);
    }
    // The route is upserted after its children. The flush sends every pending write now, so
    // constraint errors are raised from this method.
    routeTableFacade.upsert(rt);
    flush();
    return cf;
  }

  /**
   * Does nothing when the route does not exist. Otherwise its properties and translations are
   * removed before the route row, so no child row still points at it. With no transaction
   * attribute it uses the container default and joins the caller's transaction if there is one.
   */
  public void routeDel(Integer from, Integer to) {
    RouteTablePK pk=new RouteTablePK(from, to);
    RouteTable rt=routeTableFacade.find(pk);
    if (rt != null) {
      routePropertyFacade.removeAll(rt.getRoutePropertyCollection());
      rt.getRoutePropertyCollection().clear();
      translationFacade.removeAll(rt.getTranslationCollection());
      rt.getTranslationCollection().clear();
      routeTableFacade.remove(rt);
    }
  }

  /**
   * The hints make the results read-only, skip the shared cache and refresh from the database, so
   * changes committed elsewhere are visible. The returned objects should not be modified.
   */
  public List<Connector> findForGroup(ConnectorGroup g) {
    return getEntityManager().createQuery("select c from Connector c where c.idGroup = :groupId", Connector.class)
        .setParameter("groupId", g.getId())
        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
        .setHint(QueryHints.REFRESH, HintValues.TRUE)
        .getResultList();
  }

  /**
   * getReference avoids loading the row. Starting stamps connectedAt and stopping stamps
   * disconnectedAt with the current time, committed in a transaction of its own.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void setStarted(int id, boolean isStarted) {
    Connector ref = getReference(id);
    ref.setStarted(isStarted);
    if (isStarted)
      ref.setConnectedAt(new Date());
    else
      ref.setDisconnectedAt(new Date());
    edit(ref);
  }

  /**
   * Only stamps disconnectedAt with the current time and leaves the started flag unchanged; it
   * runs in its own transaction.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void setDisconnectedAt(int id) {
    Connector ref = getReference(id);
    ref.setDisconnectedAt(new Date());
    edit(ref);
  }

  /**
   * Gathers the packet dumps the connector still has to handle on restore, merged across its
   * routes into one set ordered by packet id. fromPacketIds is both read and written: keyed by a
   * route's fromId, it gives the id to resume after and receives the id of the last dump fetched.
   * Repeated calls therefore page forward, fetching at most maxResults per route.
   */
  public TreeSet<PacketDump> mustConsumeOnRestore(Connector c, Map<Integer, Long> fromPacketIds, Integer maxResults) {
    LOGGER.log(Level.FINE, "mustConsumeOnRestore(): start for cid = {0} from pid = {1}", new Object[]{c.getId(), fromPacketIds});
    List<RouteTable> rts = routeTableFacade.findRoutedFrom(c);
    if (rts.isEmpty())
      return new TreeSet<>();
    TreeSet<PacketDump> ret = new TreeSet<>((PacketDump pd1, PacketDump pd2) -> pd1.getId().compareTo(pd2.getId()));
    for (RouteTable rt:rts)
      switch (RecoveryPolicy.RecoveryPolicyType.valueOf(rt.getRecoveryPolicyId().getCode())) {
        case DELIVER_FIFO:
          LastPacket lp = lastPacketFacade.findReadOnly(rt.getRouteTablePK().getFromId(), rt.getRouteTablePK().getToId());
          Long lastPacketId = lp != null ? (Long) lp.getPacketId() : null;
          Long fromPacketId = fromPacketIds.get(rt.getRouteTablePK().getFromId());
          if (lastPacketId != null || fromPacketId != null) {
            // The caller's resume point wins over the stored last packet. Example: last packet 100
            // with fromPacketIds holding 150 reads after 150; last packet 100 alone reads after
            // 100; with neither, the route is skipped.
            long fromPid = fromPacketId == null ? lastPacketId : fromPacketId;
            LOGGER.log(Level.FINE, "mustConsumeOnRestore(): processing {0} from pid = {1}", new Object[]{rt, fromPid});
            // Each fetched dump is stamped with this route's key before it is merged.
            List<PacketDump> collected = packetDumpFacade.findGreaterFor(rt.getRouteTablePK().getFromId(), rt.getRouteTablePK().getToId(), fromPid, maxResults)
                .stream()
                .peek(pd -> pd.setRouteTablePK(rt.getRouteTablePK()))
                .collect(Collectors.toList());
            // The set compares by id only, so a dump whose id is already present is not added a
            // second time.
            ret.addAll(collected);
            // The id of the last element in the returned list becomes the new resume point; an
            // empty page leaves the previous value.
            if (!collected.isEmpty())
              fromPacketIds.put(rt.getRouteTablePK().getFromId(), collected.get(collected.size()-1).getId());
          }
          break;
      }
    return ret;
  }

  /**
   * Counts the packets waiting for output connector connectorId. For each last_packets row with
   * this to_id whose packet still exists in packet_dumps, one query counts the dumps from that
   * source connector's sessions with an id above the recorded packet, and the counts are summed.
   * Example: source 3 has 5 newer dumps and source 7 has 2, giving 7. With no such rows the result
   * is 0.
   */
  public long queueSize(int connectorId) {
    List<Object[]> l = getEntityManager().createNativeQuery("select\n"
        + "    from_id,\n"
        + "    packet_id\n"
        + "from\n"
        + "    last_packets lp\n"
        + "    inner join packet_dumps pd on lp.packet_id = pd.id\n"
        + "where\n"
        + "    to_id = #toId")
        .setParameter("toId", connectorId)
        .getResultList();
    if (l.isEmpty()) {
      LOGGER.log(Level.FINE, "queueSize:: no last_packet entry for out connector {0}", connectorId);
      return 0;
    }
    long ret=0;
    for (Object[] oo:l) {
      Integer fromId = (Integer)oo[0];
      Long pid = (Long)oo[1];
      ret += (Long)getEntityManager().createNativeQuery("select\n"
                + "    count(pd.id)\n"
                + "from\n"
                + "    packet_dumps pd\n"
                + "    inner join sessions s on s.uuid = pd.session_uuid\n"
                + "where\n"
                + "    s.connector_id = #fromId and pd.id > #pid")
        .setParameter("fromId", fromId)
        .setParameter("pid", pid)
        .getSingleResult();
      LOGGER.log(Level.FINE, "queueSize:: from: {0} pid: {1} ret: {2}", new Object[]{fromId, pid, ret});
    }
    return ret;
  }

  /**
   * True when the connector's group is linked to any user in the set findAllChildren returns for u
   * alone. Only whether any row comes back is checked, and the read bypasses the cache.
   */
  public boolean belongsToUser(Connector c, User u) {
    Set<User> users=userFacade.findAllChildren(Stream.of(u).collect(Collectors.toList()));
    return !getEntityManager().createQuery("select 1 "
        + " from Connector c "
        + " join c.groupId g "
        + " join g.userCollection u "
        + " where u in :users "
        + " and c = :c")
        .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
        .setHint(QueryHints.CACHE_USAGE, CacheUsage.DoNotCheckCache)
        .setHint(QueryHints.REFRESH, HintValues.TRUE)
        .setParameter("c", c)
        .setParameter("users", users)
        .getResultList().isEmpty();
  }

  /**
   * Returns the ids of connectors whose isDeleted is false; the parameter is named 'false' and
   * bound to Boolean.FALSE.
   */
  public List<Integer> findNotDeletedIds() {
    return em.createQuery("select c.id from Connector c where c.isDeleted = :false", Integer.class)
        .setParameter("false", Boolean.FALSE)
        .getResultList();
  }

  /**
   * Ids below 1 return null without running a query. An unknown id also yields null rather than an
   * exception, because getResultList is used with at most one row.
   */
  public String findProtocolCode(int connectorId) {
    if(connectorId<1) return null;
    List<String> protoCodes=em.createQuery("select c.protocolId.code from Connector c where c.id = :id", String.class)
        .setParameter("id", connectorId)
        .setMaxResults(1)
        .getResultList();
    return protoCodes.isEmpty()?null:protoCodes.get(0);
  }
  
}
