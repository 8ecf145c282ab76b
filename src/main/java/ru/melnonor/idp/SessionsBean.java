/*
 * Exposes a shared mapper that renders a session as an ordered map. The map holds the session's
 * identifiers, its timestamps as epoch milliseconds, an optional running time and details of its
 * connector. The bean declares no methods of its own.
 */
package ru.melnonor.idp;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.Session;

@Stateless(name = "SessionsBean")
@LocalBean
public class SessionsBean implements SessionsBeanRemote {

    public static final Function<? super Session, ? extends Map<String, Object>> SESSION_MAPPER =
            s -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("uuid", s.getUuid());
                m.put("imei", s.getImei().getImei());
                // Dates become epoch milliseconds, or null when unset, so callers receive plain
                // numbers.
                final Long connectedAt = s.getConnectedAt() != null ? s.getConnectedAt().getTime() : null;
                m.put("connectedAt", connectedAt);
                final Long disconnectedAt = s.getDisconnectedAt() != null ? s.getDisconnectedAt().getTime() : null;
                m.put("disconnectedAt", disconnectedAt);
                // Connection time is added only for a session that has connected but not
                // disconnected, and equals now minus connectedAt. For example, connected at 1000
                // ms with now at 61000 ms gives 60000. A zero or negative result leaves the key
                // out.
                if(disconnectedAt == null && connectedAt != null) {
                    final Long connectionTime = new Date().getTime() - connectedAt;
                    if (connectionTime > 0) {
                        m.put("connectionTime", connectionTime);
                    }
                }
                // The connector fields are read through chained getters, so the session needs a
                // connector whose type and protocol are set.
                m.put("connectorId", s.getConnectorId().getId());
                m.put("connectorName", s.getConnectorId().getName());
                m.put("connectorType", s.getConnectorId().getTypeId().getName());
                m.put("connectorProtocol", s.getConnectorId().getProtocolId().getName());
                return m;
            };
}
