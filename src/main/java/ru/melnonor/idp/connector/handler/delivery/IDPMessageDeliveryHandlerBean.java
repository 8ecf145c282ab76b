/*
 * Stateless EJB implementing IDPMessageDeliveryHandler. It records the last delivered message per
 * producer and connector through LastPacketFacade, and it serves the IMEI filter for a connector
 * from WhiteListBeanRemote.
 */
package ru.melnonor.idp.connector.handler.delivery;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.melnonor.idp.WhiteListBeanRemote;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.facades.LastPacketFacade;

@Stateless
@LocalBean
public class IDPMessageDeliveryHandlerBean implements IDPMessageDeliveryHandler
{
    public static final Logger LOG = Logger.getLogger(IDPMessageDeliveryHandlerBean.class.getName());
    
    // последние доставленные пакеты
    @EJB
    private LastPacketFacade lastPacketFacade;
    // чёрно-белые списки
    @EJB
    private WhiteListBeanRemote whiteListBeanRemote;
    
    /**
     * A message id of null or 0 returns before any facade call. Otherwise the producer id,
     * connector id and message id are saved and flushed at once, before logging.
     */
    @Override
    public void onDelivered(IDPConnector connector, IDPMessage message)
    {
        // доставка сообщения без идентификатора или с "нулевым" идентификатором не отмечается
        if ( null==message.getId() || 0==message.getId() )
            return;
        
        lastPacketFacade.save( message.getProducer().getId(), connector.getId(), message.getId() );
        lastPacketFacade.flush();
        
        LOG.log(Level.FINE,
                "IDPMessageDeliveryHandlerBean::onDelivered, to connectorId: {0} messageId: {1}",
                new Object[]{connector.getId(),message.getId()});
    }
    
    /**
     * REQUIRES_NEW makes the container suspend any caller transaction and run this method in its
     * own transaction when it is called through the bean reference. The inner onDelivered call is
     * a plain method call and shares that new transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void onDeliveredInNewTransaction(IDPConnector connector, IDPMessage message) 
    {
        onDelivered(connector,message);
    }

    /**
     * Keyed by connector id; the returned map is what IDPOutboundMessageHandler.readWhiteList
     * reads.
     */
    @Override
    public Map<String, Object> readWhiteList(IDPConnector connector) 
    {
        return whiteListBeanRemote.get( connector.getId() );
    }
}
