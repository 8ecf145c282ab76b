/*
 * Wraps a Grizzly Connection as a TCP descriptor for EGTS, passing it to the parent unchanged.
 */
package ru.melnonor.idp.protocol.egts;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class EgtsConnectionDescriptor extends IDPTcpConnectionDescriptor {
    public EgtsConnectionDescriptor(Connection peer) {
        super(peer);
    }
}
