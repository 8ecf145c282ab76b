/*
 * Local EJB contract to forward a message by connection UUID, pack text into a ByteBuffer and
 * close a session by id.
 */
package ru.melnonor.idp.server.shell.json;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.ejb.Local;

@Local
public interface JsonConnectorsRegistryLocal {
    Map<String, String> forwardMessage(String conUuid, Object message);

    ByteBuffer pack(String text);

    void closeWsSession(String sessionId);
}
