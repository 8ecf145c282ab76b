/*
 * Builds the topic IDP/<imei>/json that MqttClientConnector publishes each message to.
 */
package ru.melnonor.idp.protocol.mqtt;

public class MqttProtocol {
    
    public static String buildTopicName(long imei) {
        return "IDP/".concat(String.valueOf(imei)).concat("/json");
    }
}
