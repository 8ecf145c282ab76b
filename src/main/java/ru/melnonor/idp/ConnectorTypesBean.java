/*
 * Lists every connector type as plain maps for remote callers: connectorTypes loads them all
 * through the facade, orders them by id and passes each through connectorTypeMapper. That mapper
 * builds an ordered map whose properties entry is a list sorted by viewOrder.
 */
package ru.melnonor.idp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.ConnectorType;
import ru.melnonor.idp.facades.ConnectorTypeFacade;

/**
 * Сессионный бин типов соединителей.
 *
 * @see ConnectorTypeFacade
 */
@Stateless
public class ConnectorTypesBean implements ConnectorTypesBeanRemote {

    @EJB
    private ConnectorTypeFacade connectorTypeFacade;

    /**
     * Renders a connector type with its properties (the ones every connector of the type must be
     * given), sorted by viewOrder, a null viewOrder counting as 0.
     */
    private final Function<? super ConnectorType, ? extends Map<String, Object>> connectorTypeMapper = t -> {
        // LinkedHashMap keeps insertion order, so the serialized form always lists id, name, code
        // and properties in that order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.getId());
        m.put("name", t.getName());
        m.put("code", t.getCode());
        // Copied into a list and sorted with a null viewOrder read as 0; sorting an ordered stream
        // is stable, so equal orders keep their collection order. Example: orders null, 2, 1 come
        // out as null, 1, 2.
        m.put("properties", new ArrayList<>(t.getTypePropertyCollection()).stream().sorted((p1, p2) ->
                Optional.ofNullable(p1.getViewOrder()).orElse(0).compareTo(Optional.ofNullable(p2.getViewOrder()).orElse(0))
        ).map(tp -> {
            Map<String, Object> tpm = new LinkedHashMap<>();
            tpm.put("propertyDescription", tp.getDescription());
            tpm.put("propertyKey", tp.getTypePropertyPK().getPropertyKey());
            tpm.put("propertyType", tp.getPropertyType());
            tpm.put("propertyDefault", tp.getPropertyDefault());
            return tpm;
        }).collect(Collectors.toList()));
        return m;
    };

    @Override
    public Collection<Map<String, Object>> connectorTypes() {
        // Sorting by id gives callers the same order on every call; each id must be non-null, or
        // compareTo throws.
        return connectorTypeFacade.findAll().stream().
                sorted((t1, t2) -> t1.getId().compareTo(t2.getId())).
                map(connectorTypeMapper).
                collect(Collectors.toList());
    }

}
