/*
 * Outbound handler for the MQTT connector. It only passes its delivery-handler bean to
 * IDPOutboundMessageHandler and adds no behaviour of its own.
 */
package ru.melnonor.idp.protocol.mqtt;

import java.util.logging.Logger;

import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.handler.delivery.IDPMessageDeliveryHandlerBean;

public class IDPMqttOutboundHandler extends IDPOutboundMessageHandler {

    private static final Logger  logger = Logger.getLogger(IDPMqttOutboundHandler.class.getName());

    public IDPMqttOutboundHandler(IDPMessageDeliveryHandlerBean iDPMessageDeliveryHandlerBean) {
        super(iDPMessageDeliveryHandlerBean);
    }



}
