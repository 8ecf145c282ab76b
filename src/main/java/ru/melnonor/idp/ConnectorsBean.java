/*
 * Serves the current user's connectors and routes to remote callers and applies each change in two
 * places: first to the stored rows through the facades, then to the running instances through
 * connectorManager. Every changing call except create checks ownership with findOwn before acting;
 * create checks the requested group against groupsForCurrentUser instead. Route and translation
 * changes reach the running side only when connectorMap holds both ends. Results go back as
 * ordered maps built by connectorMapper and routeMapper.
 */
package ru.melnonor.idp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.ConnectorGroup;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.entities.User;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.ConnectorGroupFacade;
import ru.melnonor.idp.facades.ConnectorPropertyFacade;
import ru.melnonor.idp.facades.RouteTableFacade;
import ru.melnonor.idp.facades.TranslationFacade;
import ru.melnonor.idp.facades.UserFacade;
import ru.melnonor.idp.server.remote.IDPConnectorManagerBeanRemote;

/**
 * Сессионный бин соединителей текущего пользователя. Изменения записываются фасадами и сразу
 * применяются к работающим соединителям через {@link IDPConnectorManagerBeanRemote}.
 *
 * @see ConnectorFacade
 */
@Stateless
@LocalBean
public class ConnectorsBean implements ConnectorsBeanRemote {

    /**
     * Only delete logs, to record a repeated delete.
     */
    private static final Logger LOGGER = Logger.getLogger(ConnectorsBean.class.getName());

    @EJB
    private ConnectorFacade connectorFacade;
    @EJB
    private ConnectorGroupFacade connectorGroupFacade;
    @EJB
    private ConnectorPropertyFacade connectorPropertyFacade;
    @EJB
    private RouteTableFacade routeTableFacade;
    @EJB
    private TranslationFacade translationFacade;
    @EJB
    private UserFacade userFacade;
    @EJB
    private IDPAuthBean authBean;
    @EJB
    private IDPConnectorManagerBeanRemote connectorManager;
    /**
     * Holds the ids of loaded connectors; it is checked before any manager call that would throw
     * for a connector that is not loaded.
     */
    @EJB
    private IDPConnectorMap connectorMap;

    /**
     * Renders a connector with the keys create and update read. Dates go out as epoch millis; an
     * outbound connector also carries the size of its queue.
     */
    private final Function<? super Connector, ? extends Map<String, Object>> connectorMapper = c -> {
        // Insertion order is kept, so keys always serialize in the order written below.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.getId());
        m.put("name", c.getName());
        // The group, protocol and type must be set, or these dereferences throw; each is flattened
        // to its id, and the protocol also gives its code.
        m.put("groupId", c.getGroupId().getId());
        m.put("protocolId", c.getProtocolId().getId());
        m.put("protocolCode", c.getProtocolId().getCode());
        m.put("typeId", c.getTypeId().getId());
        m.put("isOutbound", c.getIsOutbound());
        m.put("isStarted", c.isStarted());
        // Dates go out as epoch millis; a missing date is written as a null value instead of
        // dropping the key.
        m.put("connectedAt", c.getConnectedAt() != null ? c.getConnectedAt().getTime() : null);
        m.put("disconnectedAt", c.getDisconnectedAt() != null ? c.getDisconnectedAt().getTime() : null);
        // Boolean.TRUE.equals treats a null isOutbound as false, so queueSize is queried, and the
        // key added, only for connectors explicitly marked outbound.
        if (Boolean.TRUE.equals(c.getIsOutbound())) {
            m.put("queueSize", connectorFacade.queueSize(c.getId()));
        }
        // A plain HashMap, so property order is not kept; a null collection still yields an empty
        // map, so properties is always present.
        HashMap<String, Object> props = new HashMap<>();
        if (c.getConnectorPropertyCollection() != null) {
            c.getConnectorPropertyCollection().forEach(cp -> props.put(cp.getConnectorPropertyPK().getPropertyKey(), cp.getPropertyValue()));
        }
        m.put("properties", props);
        return m;
    };

    /**
     * Renders a route with the keys route reads.
     */
    private final Function<? super RouteTable, ? extends Map<String, Object>> routeMapper = rt -> {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from", rt.getRouteTablePK().getFromId());
        m.put("to", rt.getRouteTablePK().getToId());
        m.put("recoveryPolicyId", rt.getRecoveryPolicyId().getId());
        HashMap<String, Object> props = new HashMap<>();
        // Both collections are read without a null guard, so every route must carry them, though
        // they may be empty.
        rt.getRoutePropertyCollection().forEach(p -> props.put(p.getRoutePropertyPK().getPropertyKey(), p.getPropertyValue()));
        m.put("properties", props);
        HashMap<String, Object> trans = new HashMap<>();
        // Keyed by translateFrom: two translations with the same source would leave only the last
        // one seen.
        rt.getTranslationCollection().forEach(t -> trans.put(t.getTranslationPK().getTranslateFrom(), t.getTranslateTo()));
        m.put("translations", trans);
        return m;
    };

    /**
     * Группы текущего пользователя и всех его подчинённых.
     */
    private List<ConnectorGroup> groupsForCurrentUser() {
        // The current user goes in as a one-element list because findAllChildren takes a list;
        // groups are then fetched for every user it returns.
        return connectorGroupFacade.findForUsers(userFacade.findAllChildren(Arrays.asList(authBean.getCurrentUser())));
    }

    /**
     * Неудалённые соединители из групп текущего пользователя и его подчинённых.
     */
    public ArrayList<Connector> getConnectorsForCurrentUser() {
        // Soft-deleted connectors are left out, and a null isDeleted counts as live. Results are
        // gathered group by group in the order the facades return them.
        ArrayList<Connector> ret = new ArrayList<>();
        for (ConnectorGroup g : groupsForCurrentUser()) {
            connectorFacade.findForGroup(g).stream()
                    .filter(c -> !Boolean.TRUE.equals(c.getIsDeleted()))
                    .forEach(ret::add);
        }
        return ret;
    }

    /**
     * Соединитель по id, если он принадлежит текущему пользователю.
     *
     * @throws IllegalArgumentException нет такого соединителя
     * @throws SecurityException соединитель чужой
     */
    private Connector findOwn(Integer id) {
        // A null id skips the lookup and is reported as not found.
        Connector c = id == null ? null : connectorFacade.find(id);
        // A soft-deleted connector also counts as not found, so it can't be updated, routed,
        // started or stopped.
        if (c == null || Boolean.TRUE.equals(c.getIsDeleted())) {
            throw new IllegalArgumentException("connector not found: " + id);
        }
        // Ownership is checked only after existence: an unknown id gives IllegalArgumentException,
        // and another user's connector gives SecurityException.
        if (!connectorFacade.belongsToUser(c, authBean.getCurrentUser())) {
            throw new SecurityException("connector " + id + " does not belong to the user");
        }
        return c;
    }

    /**
     * True when both connectors are loaded, so the running route can be changed. The manager
     * throws for a connector that is not loaded, which would roll the caller's transaction back.
     */
    private boolean loaded(Integer from, Integer to) {
        // Both ends must be present. If from is loaded and to is not, the stored route changes but
        // the manager is not called.
        return connectorMap.contains(from) && connectorMap.contains(to);
    }

    @Override
    public Collection<Map<String, Object>> forCurrentUser() {
        // Ascending by id, so the list comes out in a fixed order whatever the group order was.
        return getConnectorsForCurrentUser().stream()
                .sorted((c1, c2) -> c1.getId().compareTo(c2.getId()))
                .map(connectorMapper)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<Map<String, Object>> routesForCurrentUser() {
        // Routes are looked up only for the user's live connectors, and the facade's order is
        // kept.
        return routeTableFacade.findForConnectors(getConnectorsForCurrentUser()).stream()
                .map(routeMapper)
                .collect(Collectors.toList());
    }

    /**
     * Создаёт соединитель и загружает его (запускает, если isStarted). Без groupId берётся первая
     * группа пользователя, а если её нет, она создаётся.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public Map<String, Object> create(Map<String, Object> cons) {
        User u = authBean.getCurrentUser();
        List<ConnectorGroup> groups = groupsForCurrentUser();
        // Whether groupId is present decides the path. If it is present, it must equal the id of
        // one of the user's or subordinates' groups; equals needs the same boxed type, so for
        // example a Long never matches an Integer id.
        Object groupId = cons.get("groupId");
        if (groupId == null) {
            // Only the user's own groups are considered here. The first returned is used, or
            // addFor creates one if there are none; the chosen id is written back into the
            // caller's map.
            List<ConnectorGroup> own = connectorGroupFacade.findForUsers(Arrays.asList(u));
            cons.put("groupId", own.isEmpty() ? connectorGroupFacade.addFor(u).getId() : own.get(0).getId());
        } else if (groups.stream().noneMatch(g -> g.getId().equals(groupId))) {
            throw new SecurityException("group " + groupId + " does not belong to the user");
        }
        // Under NOT_SUPPORTED there is no container transaction around this method, so a failure
        // in connectorManager.add can't undo the insert; the catch below deletes the row by hand.
        Connector c = connectorFacade.create(cons);
        try {
            connectorManager.add(c.getId());
        } catch (RuntimeException e) {
            // The row (stored in its own transaction) goes too: a connector that can't be loaded
            // would stop the next start.
            connectorPropertyFacade.removeAll(c.getConnectorPropertyCollection());
            connectorFacade.remove(c);
            throw e;
        }
        return connectorMapper.apply(c);
    }

    /**
     * Обновляет соединитель и перезагружает работающий экземпляр.
     */
    @Override
    public Map<String, Object> update(Map<String, Object> cons) {
        // Ownership is checked on the id in the map before anything is written; a non-Integer id
        // throws ClassCastException, and a missing one is reported as not found.
        findOwn((Integer) cons.get("id"));
        Connector c = connectorFacade.update(cons);
        // add is called whether or not connectorMap already holds the id, so the manager always
        // receives the updated connector.
        connectorManager.add(c.getId());
        return connectorMapper.apply(c);
    }

    /**
     * Маршрут from -> to (аргументы в порядке вызывающих: from, to, recoveryPolicyId, properties,
     * translations).
     */
    @Override
    public Map<String, Object> route(Integer from, Integer to, Integer recoveryPolicyId, Map<String, Object> properties, Map<String, Object> translations) {
        // Both ends must exist, be live and belong to the user before the facade stores the route;
        // the Connector the facade returns is what gets rendered.
        findOwn(from);
        findOwn(to);
        Connector c = connectorFacade.route(from, to, recoveryPolicyId, properties, translations);
        if (loaded(from, to)) {
            connectorManager.addRoute(from, to);
        }
        return connectorMapper.apply(c);
    }

    @Override
    public void routeDel(Integer from, Integer to) {
        findOwn(from);
        findOwn(to);
        // The stored route is removed first; the running route is dropped only when both ends are
        // loaded, since the manager throws otherwise.
        connectorFacade.routeDel(from, to);
        if (loaded(from, to)) {
            connectorManager.dropRoute(from, to);
        }
    }

    /**
     * Добавляет трансляцию translateFrom -> translateTo в маршрут from -> to и перестраивает
     * работающий маршрут.
     */
    @Override
    public Map<String, Object> translationAdd(Integer from, Integer to, String translateFrom, String translateTo) {
        findOwn(from);
        findOwn(to);
        // The manager is told of a new translation by re-adding the whole route, the same call
        // route uses.
        Connector c = translationFacade.add(from, to, translateFrom, translateTo);
        if (loaded(from, to)) {
            connectorManager.addRoute(from, to);
        }
        return connectorMapper.apply(c);
    }

    @Override
    public void translationDel(Integer from, Integer to, String translateFrom) {
        findOwn(from);
        findOwn(to);
        translationFacade.remove(from, to, translateFrom);
        // flush writes the removal out before the running route is re-added.
        translationFacade.flush();
        if (loaded(from, to)) {
            connectorManager.addRoute(from, to);
        }
    }

    @Override
    public boolean start(Connector connector) {
        findOwn(connector.getId());
        // A connector that is not loaded is loaded first, so start works for one that was never
        // loaded or was unloaded. The result is the manager's state after the call, not the stored
        // flag.
        if (!connectorMap.contains(connector.getId())) {
            connectorManager.add(connector.getId());
        }
        connectorManager.start(connector.getId());
        return connectorManager.isStarted(connector.getId());
    }

    @Override
    public boolean stop(Connector connector) {
        findOwn(connector.getId());
        connectorManager.stop(connector.getId());
        // Returns true when the manager no longer reports the connector as started; ownership is
        // checked as in start.
        return !connectorManager.isStarted(connector.getId());
    }

    /**
     * Останавливает и выгружает соединитель, удаляет его маршруты и помечает удалённым (строка
     * остаётся: на неё ссылаются сессии).
     */
    @Override
    public void delete(Connector con) {
        // An unknown or already deleted id is logged and ignored, so a repeated delete is
        // harmless; ownership is checked only after that.
        Connector c = connectorFacade.find(con.getId());
        if (c == null || Boolean.TRUE.equals(c.getIsDeleted())) {
            LOGGER.log(Level.INFO, "connector {0} is already deleted", con.getId());
            return;
        }
        findOwn(c.getId());
        // Only a loaded connector is handed to the manager for removal, since the manager throws
        // for ids it does not hold.
        if (connectorMap.contains(c.getId())) {
            connectorManager.remove(c.getId());
        }
        // Routes in both directions are deleted. The connector row itself stays, marked deleted
        // and not started, and edit writes both flags.
        routeTableFacade.deleteAll(routeTableFacade.findRoutedFrom(c));
        routeTableFacade.deleteAll(routeTableFacade.findRoutedTo(c));
        c.setIsDeleted(true);
        c.setStarted(false);
        connectorFacade.edit(c);
    }

}
