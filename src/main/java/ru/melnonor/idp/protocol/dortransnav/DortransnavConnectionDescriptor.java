/*
 * Per-connection record that the filter stores as a connection attribute; handleRead refreshes its
 * timestamp through updateTs.
 */
package ru.melnonor.idp.protocol.dortransnav;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class DortransnavConnectionDescriptor extends IDPTcpConnectionDescriptor {

    public DortransnavConnectionDescriptor(Connection connection) {
        super(connection);
    }

}
