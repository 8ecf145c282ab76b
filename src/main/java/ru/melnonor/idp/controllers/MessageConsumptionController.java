/*
 * Contract for controllers that consume message batches for a route and translation table, replay
 * stored messages from the database, and react to connection restore and failure, with an
 * asynchronous restore variant.
 */
package ru.melnonor.idp.controllers;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;

public interface MessageConsumptionController {


    /**
     * The implementation shown returns how many messages were consumed, 0 when none pass.
     */
    int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException;        

    void tryToConsumeFromDb() throws IDPConnectorException;

    void onRestore();
    
    void onFail();
    
    void asyncOnRestore();
    
}
