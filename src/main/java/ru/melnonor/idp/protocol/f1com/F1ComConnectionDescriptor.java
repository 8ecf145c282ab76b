/*
 * Connection descriptor for F1COM peers that gives each instance a random UUID string as its
 * session id, fixed at construction.
 */
package ru.melnonor.idp.protocol.f1com;

import java.util.UUID;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class F1ComConnectionDescriptor extends IDPTcpConnectionDescriptor {

    private final String sid;


    public F1ComConnectionDescriptor(Connection peer) {
        super(peer);
        sid = UUID.randomUUID().toString();
    }

    @Override
    public String getSid() {
        return sid;
    }

}
