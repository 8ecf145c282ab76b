package ru.melnonor.idp.protocol.arnavi;

import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

/**
 * Per-connection descriptor that hands connect, disconnect and read events to the ArnaviProcessor
 * it was built with.
 */
public class ArnaviConnectionDescriptor extends IDPTcpConnectionDescriptor {

    private static final Logger LOGGER = Logger.getLogger(ArnaviConnectionDescriptor.class.getName());

    /**
     * The same processor instance that ArnaviMessageFilter stores under the "Processor" attribute.
     */
    ArnaviProcessor processor;

    /**
     * Конструктор по умолчанию
     * @param peer грайзли коннекшн
     * @param processor обработчик протокола Arnavi
     */
    public ArnaviConnectionDescriptor(Connection peer, ArnaviProcessor processor) {
        super(peer);
        this.processor = processor;
    }
    
    /**
     * Обработка подключения
     */
    public void processConnect() {
        processor.processConnect();
    }
    
    /**
     * Обработка отключения
     */
    public void proccesDisconnect() {
        processor.processDisconect();
    }
    
    /**
     * Обработка входящего сообщения
     * @param bytes байты сообщения
     */
    public void proccesRead(byte[] bytes) {
        processor.processRead(bytes);
    }

}
