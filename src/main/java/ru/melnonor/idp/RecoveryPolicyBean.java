/*
 * Lists recovery policies through the facade's read-only query, sorted by name, and renders each
 * as a small map of id, name and code. Each map is a HashMap, so its key order is not fixed,
 * unlike the ordered maps in the protocol bean.
 */
package ru.melnonor.idp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.RecoveryPolicy;
import ru.melnonor.idp.facades.RecoveryPolicyFacade;

/**
 * Сессионный бин стратегий восстановлений.
 *
 * @see RecoveryPolicyFacade
 */
@Stateless
public class RecoveryPolicyBean implements RecoveryPolicyBeanRemote {

    @EJB
    private RecoveryPolicyFacade recoveryPolicyFacade;

    /**
     * Only the three identifying fields are copied, and the returned map holds no reference to the
     * entity itself.
     */
    private final Function<? super RecoveryPolicy, ? extends Map<String, Object>> recoveryPolicyMapper =
            rp -> {
                Map<String, Object> ret = new HashMap<>();
                ret.put("id", rp.getId());
                ret.put("name", rp.getName());
                ret.put("code", rp.getCode());
                return ret;
            };

    /**
     * Получить список стратегий восстановлений.
     *
     * @return список стратегий восстановлений в виде списка мап, отсортированный по имени
     * @see #recoveryPolicyMapper рендеринг стратегий восстановления
     */
    @Override
    public Collection<Map<String, Object>> list() {
        // Sorting uses case-sensitive String.compareTo on names, so "Zeta" comes before "alpha".
        return recoveryPolicyFacade.findAllReadOnly().stream().
                sorted((o1, o2) -> o1.getName().compareTo(o2.getName())).
                map(recoveryPolicyMapper).
                collect(Collectors.toList());
    }

}
