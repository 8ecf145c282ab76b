/*
 * Links a Grizzly connection to its InHttpProcessor and forwards connect, disconnect and read
 * events to it. The base descriptor keeps the peer and its sid.
 */
package ru.melnonor.idp.protocol.inhttp;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class InHttpConnectionDescriptor extends IDPTcpConnectionDescriptor {
    InHttpProcessor processor;

    public InHttpConnectionDescriptor(Connection peer, InHttpProcessor processor) {
        super(peer);
        this.processor = processor;
    }

    public void processConnect() {
        processor.processConnect();
    }

    public void proccesDisconnect() {
        processor.processDisconect();
    }

    public void proccesRead(byte[] bytes) {
        processor.processRead(bytes);
    }
}
