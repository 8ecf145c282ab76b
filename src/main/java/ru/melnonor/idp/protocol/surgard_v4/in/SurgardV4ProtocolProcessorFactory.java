/*
 * Each call to produce returns a separate processor, each with its own receive buffer, bound to
 * the given connector and sender.
 */
package ru.melnonor.idp.protocol.surgard_v4.in;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;

public class SurgardV4ProtocolProcessorFactory {

    public IDPSurgardV4ProtocolProcessor produce(IDPConnector connector, IDPDataSender sender) {
        return new IDPSurgardV4ProtocolProcessor(connector, sender);
    }

}
