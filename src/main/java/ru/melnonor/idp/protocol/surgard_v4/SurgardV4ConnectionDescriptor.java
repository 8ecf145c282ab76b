/*
 * Wraps a Grizzly connection in the TCP connection descriptor used by the Surgard V4 client
 * filter, adding nothing to its parent.
 */
package ru.melnonor.idp.protocol.surgard_v4;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class SurgardV4ConnectionDescriptor extends IDPTcpConnectionDescriptor {

    public SurgardV4ConnectionDescriptor(Connection peer) {
        super(peer);
    }

}
