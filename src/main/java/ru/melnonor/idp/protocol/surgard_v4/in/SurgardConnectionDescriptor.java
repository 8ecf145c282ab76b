package ru.melnonor.idp.protocol.surgard_v4.in;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

/**
 * IDP connection descriptor for Surgard V4. Passes received bytes to its protocol processor.
 */
public class SurgardConnectionDescriptor extends IDPTcpConnectionDescriptor {

    /**
     * One processor per descriptor; its buffer holds the partial record left by earlier
     * consumeBytes calls.
     */
    final IDPSurgardV4ProtocolProcessor processor;

    public SurgardConnectionDescriptor(Connection peer, IDPSurgardV4ProtocolProcessor processor) {
        super(peer);
        this.processor = processor;
    }

    // consume bytes and pass over to protocol processor
    public void consumeBytes(byte[] bytes) {
        processor.onBytesRecv(bytes);
    }
}
