/*
 * Creates one protocol processor per call, wired to the given connector and to a sender that
 * writes back to a single connection.
 */
package ru.melnonor.idp.protocol.ademco685;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;

/**
 * Фабрика процессоров протокола
 */
public class Ademco685ProtocolProcessorFactory {

    public IDPAdemco685ProtocolProcessor produce(IDPConnector connector, IDPDataSender sender) {
        return new IDPAdemco685ProtocolProcessor(connector, sender);
    }
}
