/*
 * Fits into the inbound message handler hierarchy while doing no work: onMessages returns true for
 * any batch without reading it, and the session open and close hooks have empty bodies.
 */
package ru.melnonor.idp.protocol.contact5;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPInboundMessageHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.server.ObjIdent;

public class IDPContactConnectorHandler extends IDPInboundMessageHandler {

    @Override
    public boolean onMessages(IDPConnector   connector, String sid, Long masterImei,
                              IDPMessage[] messages) throws IDPMessageHandlerException {
        // connector, sid, masterImei and messages are all ignored.
        return true;
    }

    @Override
    public void onSessionOpened(IDPConnector connector, String sid,
                                ObjIdent device, SessionProps sessionProps) {
    }

    @Override
    public void onSessionClosed(IDPConnector connector, String sid,
                                ObjIdent device, SessionProps sessionProps) {
    }
}
