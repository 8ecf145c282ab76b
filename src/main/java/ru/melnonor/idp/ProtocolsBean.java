/*
 * Reads every protocol through the facade and returns each as an ordered map, with protocols
 * sorted by name. A shared mapper function renders each protocol together with its properties,
 * which are sorted by view order. The mapper keeps no per-call state, so the stateless bean can
 * reuse it across calls.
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
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.Protocol;
import ru.melnonor.idp.facades.ProtocolFacade;

/**
 * Сессионный бин протоколов.
 *
 * @see ProtocolFacade
 */
@Stateless
@LocalBean
public class ProtocolsBean implements ProtocolsBeanRemote {

    @EJB
    private ProtocolFacade protocolFacade;

    /**
     * A LinkedHashMap keeps insertion order, so callers always see id, name, code and properties
     * in that sequence.
     */
    private final Function<? super Protocol, ? extends Map<String, Object>> protocolMapper = p -> {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.getId());
        m.put("name", p.getName());
        m.put("code", p.getCode());
        // The property collection is copied into a new list before sorting. A missing view order
        // counts as 0, so orders null, 2 and -1 come out as -1, null, 2.
        m.put("properties", new ArrayList<>(p.getProtocolPropertyCollection()).stream().sorted((p1, p2) ->
                Optional.ofNullable(p1.getViewOrder()).orElse(0).compareTo(Optional.ofNullable(p2.getViewOrder()).orElse(0))
        ).map(pp -> {
            Map<String, Object> ppm = new LinkedHashMap<>();
            ppm.put("propertyDescription", pp.getDescription());
            ppm.put("propertyKey", pp.getProtocolPropertyPK().getPropertyKey());
            ppm.put("propertyType", pp.getPropertyType());
            ppm.put("propertyDefault", pp.getPropertyDefault());
            return ppm;
        }).collect(Collectors.toList()));
        return m;
    };

    @Override
    public Collection<Map<String, Object>> protocols() {
        // Names are compared with String.compareTo, which is case-sensitive, so "Zeta" sorts
        // before "alpha".
        return protocolFacade.findAll().stream().
                sorted((p1, p2) -> p1.getName().compareTo(p2.getName())).
                map(protocolMapper).
                collect(Collectors.toList());
    }

}
