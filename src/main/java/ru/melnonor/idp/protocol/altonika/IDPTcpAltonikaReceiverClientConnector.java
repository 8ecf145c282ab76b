/*
 * Connects as a tunnel client and hands Altonika protocol work to an IDPAltonikaProtocolProcessor
 * built for the protocol variant given at construction. The processor exists only after the base
 * class calls emitProtocolProcessor. Until then checkTimeout does nothing and sendCommand returns
 * false. Only PROTOCOL_202 accepts commands: area arm and disarm become sendAreaControlCommand
 * calls with true or false, and any other command type raises UnknownCommandException.
 */
package ru.melnonor.idp.protocol.altonika;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.enterprise.concurrent.ManagedThreadFactory;

import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaControlCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.tunnel.IDPTcpTunnelClientConnector;

/**
 * Коннектор для получения данных и управления устройствами по протоколу Altonika
 *
 */
public class IDPTcpAltonikaReceiverClientConnector extends IDPTcpTunnelClientConnector {

    /**
     * Set by emitProtocolProcessor and read by checkTimeout and sendCommand. Null means no
     * processor has been emitted yet.
     */
    private IDPProtocolProcessor protocolProcessor;

    /**
     * Fixed protocol variant. It decides which commands are reported as supported and whether
     * sendCommand acts at all.
     */
    private final IDPAltonikaProtocolProcessor.AltonikaProtocol curProtocol;

    /**
     * Конструктор по умолчанию
     * @param messageHandler
     * @param id
     * @param configPrefix
     * @param threadFactory
     * @param serverConnectionCheckerExecutor
     * @param proto
     */
    public IDPTcpAltonikaReceiverClientConnector(IDPMessageHandler messageHandler
            , int id, String configPrefix
            , ManagedThreadFactory threadFactory
            , ScheduledThreadPoolExecutor serverConnectionCheckerExecutor
            , IDPAltonikaProtocolProcessor.AltonikaProtocol proto) {
        super(messageHandler, id, configPrefix, threadFactory, false, serverConnectionCheckerExecutor);
        curProtocol = proto;
    }

    /**
     * Получение протокольного процессора
     * @return протокольный процессор
     */
    @Override
    protected IDPProtocolProcessor emitProtocolProcessor() {
        // Each call replaces the stored processor, so later timeout checks and commands go to the
        // most recently emitted one.
        protocolProcessor = new IDPAltonikaProtocolProcessor(this, this, curProtocol);
        return protocolProcessor;
    }

    /**
     * Проверка таймаута
     * Проверка по таймауту команды
     */
    @Override
    public void checkTimeout() {
        if (null != protocolProcessor) {
            protocolProcessor.checkTimeout();
        }
    }

    /**
     * Поддерживаемые команды
     * @param command
     * @return true, если команда поддерживается
     */
    @Override
    public boolean isCommandSupported(IDPCommand command) {
        if (curProtocol == IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_202) {
            if (command instanceof IDPAreaDisarmCommand || command instanceof IDPAreaArmCommand) {
                // A missing STREAM_TYPE reads as 0, so support is reported only when it is exactly
                // 1. For example, STREAM_TYPE=2 gives false for an arm command.
                int controlChannel = (int) getLong("STREAM_TYPE", 0L);
                if (1 == controlChannel) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Отправка команды
     * @param imei идентификатор
     * @param command команда 
     * @return true, если команда отправлена 
     * @throws ru.melnonor.idp.connector.IDPConnector.UnknownCommandException
     */
    @Override
    public boolean sendCommand(long imei, IDPCommand command) throws IDPConnector.UnknownCommandException {
        // This path does not read STREAM_TYPE. It refuses only when the connector is not started,
        // has no processor, or runs another protocol.
        if (!isStarted()) {
            return false;
        }
        if (null == protocolProcessor) {
            return false;
        }
        if (curProtocol == IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_202) {
            // The cast holds because the private field is only ever assigned an
            // IDPAltonikaProtocolProcessor in emitProtocolProcessor.
            IDPAltonikaProtocolProcessor processor = (IDPAltonikaProtocolProcessor) protocolProcessor;
            if (command instanceof IDPAreaArmCommand) {
                IDPAreaControlCommand c = (IDPAreaControlCommand) command;
                return processor.sendAreaControlCommand(imei, c.getAreaNum(), true);
            } else if (command instanceof IDPAreaDisarmCommand) {
                IDPAreaControlCommand c = (IDPAreaControlCommand) command;
                return processor.sendAreaControlCommand(imei, c.getAreaNum(), false);
            } else {
                // Within PROTOCOL_202 an unsupported command is an exception, whereas other
                // protocols just return false below.
                throw new IDPConnector.UnknownCommandException();
            }
        } else {
            return false;
        }
    }
}
