/*
 * Fans one stream of IDPMessageHandler callbacks out to two handlers, a client one and a storage
 * one, kept in final fields and exposed through getters. Message batches and session events reach
 * both handlers, while connection, socket and delivery events go only to the client handler and
 * touch-memory events go only to the storage handler. For batches the client handler acts as a
 * gate: storage sees the messages only after the client has accepted them.
 */
package ru.melnonor.idp.connector.handler;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.server.ObjIdent;

/** Объединяет клиентский обработчик и обработчик хранилища в один приёмник событий. */

public class IDPMessageHandlerComposite implements IDPMessageHandler {

    private final IDPMessageHandler clientHandler;
    private final IDPMessageHandler storageHandler;

    public IDPMessageHandlerComposite(IDPMessageHandler clientHandler, IDPMessageHandler storageHandler) {
        this.clientHandler = clientHandler;
        this.storageHandler = storageHandler;
    }

    /**
     * The result is a short-circuit AND of both handlers. Client true and storage false gives
     * false; client false gives false without any storage call; and if the client throws, storage
     * is not reached.
     */
    @Override
    public boolean onMessages(IDPConnector connector, String sid, Long imei, IDPMessage[] messages) throws IDPMessageHandlerException {
        boolean ok = clientHandler.onMessages(connector, sid, imei, messages);
        if (ok) {
            ok = storageHandler.onMessages(connector, sid, imei, messages);
        }
        return ok;
    }

    @Override
    public void onSessionOpened(IDPConnector connector, String sid, ObjIdent ident, SessionProps props) {
        clientHandler.onSessionOpened(connector, sid, ident, props);
        storageHandler.onSessionOpened(connector, sid, ident, props);
    }

    /**
     * Closing runs in the reverse order of opening, storage before client, so the client handler
     * is the first to see a session open and the last to see it close.
     */
    @Override
    public void onSessionClosed(IDPConnector connector, String sid, ObjIdent ident, SessionProps props) {
        storageHandler.onSessionClosed(connector, sid, ident, props);
        clientHandler.onSessionClosed(connector, sid, ident, props);
    }

    @Override
    public void onConnectionEstablished(IDPConnector connector) {
        clientHandler.onConnectionEstablished(connector);
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean exceptionalLost) {
        clientHandler.onConnectionLost(connector, exceptionalLost);
    }

    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
        clientHandler.onSendToPeer(connector, message);
    }

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        return clientHandler.onRecvFromPeer(connector, message);
    }

    @Override
    public void onDelivered(IDPConnector connector, IDPMessage message) {
        clientHandler.onDelivered(connector, message);
    }

    @Override
    public void onDeliveredInNewTransaction(IDPConnector connector, IDPMessage message) {
        clientHandler.onDeliveredInNewTransaction(connector, message);
    }

    @Override
    public void onTouchMemory(IDPConnector connector, Long imei, String tmKey) {
        storageHandler.onTouchMemory(connector, imei, tmKey);
    }

    public IDPMessageHandler getStorageHandler() {
        return storageHandler;
    }

    public IDPMessageHandler getClientHandler() {
        return clientHandler;
    }

}
