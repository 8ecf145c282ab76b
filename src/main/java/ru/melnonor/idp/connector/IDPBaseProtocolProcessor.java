/*
 * Holds the connector and data sender that protocol processors share, both set at construction.
 * sendString and the protected sender() accessor let subclasses send through that same
 * IDPDataSender.
 */
package ru.melnonor.idp.connector;

/**
 * Base protocol processor
 *
 */
public abstract class IDPBaseProtocolProcessor implements IDPProtocolProcessor {

    private final IDPConnector connector;
    private final IDPDataSender sender;

    public IDPBaseProtocolProcessor(IDPConnector connector, IDPDataSender sender) {
        this.connector = connector;
        this.sender = sender;
    }

    protected IDPDataSender sender() {
        return sender;
    }

    @Override
    public boolean sendString(String string) {
        return sender.sendString(string);
    }

    @Override
    public IDPConnector getConnector() {
        return connector;
    }

}
