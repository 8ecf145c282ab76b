/*
 * TCP connection descriptor for a Grizzly connection, adding nothing beyond the parent
 * constructor.
 */
package ru.melnonor.idp.connector.gr;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class GeoritmConnectionDescriptor extends IDPTcpConnectionDescriptor {

    public GeoritmConnectionDescriptor(Connection peer) {
        super(peer);
    }

}
