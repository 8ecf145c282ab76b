/*
 * Per-connection descriptor for tunnel connections that adds a public byte buffer, empty on
 * creation, to the base TCP descriptor.
 */
package ru.melnonor.idp.connector.tcp.tunnel;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class IDPTunnelConnectionDescriptor extends IDPTcpConnectionDescriptor  {
    public byte[] buffer = new byte[0];

    IDPTunnelConnectionDescriptor(Connection connection) {
        super(connection);
    } 
}
