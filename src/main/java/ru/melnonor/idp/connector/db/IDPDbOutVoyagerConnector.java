/*
 * Voyager variant of the IMEI connector that sets useAccountCode to true and returns false from
 * doSaveIMEI.
 */
package ru.melnonor.idp.connector.db;

import ru.melnonor.idp.connector.handler.IDPMessageHandler;

public class IDPDbOutVoyagerConnector extends IDPDbOutVoyagerIMEIConnector {

    public IDPDbOutVoyagerConnector(IDPMessageHandler handler, int id, String name, boolean outbound) {
        super(handler, id, name, outbound);
        useAccountCode = true;
    }

    @Override
    protected boolean doSaveIMEI() {
        return false;
    }
}
