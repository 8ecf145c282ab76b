/*
 * Factory handed to SurgardMessageFilter; each produce call returns a new
 * IDPSurgardProtocolProcessor bound to the given connector and sender, in place of the plain V4
 * processor.
 */
package ru.melnonor.idp.protocol.surgard_in;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.protocol.surgard_v4.in.IDPSurgardV4ProtocolProcessor;
import ru.melnonor.idp.protocol.surgard_v4.in.SurgardV4ProtocolProcessorFactory;

public class SurgardProtocolProcessorFactory extends
		SurgardV4ProtocolProcessorFactory {

    @Override
    public IDPSurgardV4ProtocolProcessor produce(IDPConnector connector, IDPDataSender sender) {
        return new IDPSurgardProtocolProcessor(connector, sender);
    }
}
