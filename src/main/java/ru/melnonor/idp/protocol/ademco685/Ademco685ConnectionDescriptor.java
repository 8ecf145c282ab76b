/*
 * Binds an accepted TCP connection to the protocol processor that holds its parse state, so bytes
 * read from that connection are passed to that processor.
 */
package ru.melnonor.idp.protocol.ademco685;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class Ademco685ConnectionDescriptor extends IDPTcpConnectionDescriptor {

    final IDPAdemco685ProtocolProcessor processor;
   

    public Ademco685ConnectionDescriptor(Connection peer, IDPAdemco685ProtocolProcessor processor) {
        super(peer);
        this.processor = processor;
    }

    /**
     * Передача байтового массива процессору
     * 
     * @param bytes байты
     */
    public void consumeBytes(byte[] bytes) {
        processor.onBytesRecv(bytes);
    }  

    
}
