/*
 * Runs a Grizzly TCP server for Arnavi devices by adding ArnaviMessageFilter to its filter chain.
 * It also keeps a per-IMEI connection flag that other code sets through setIsConnect and reads
 * through hasSessionFor.
 */
package ru.melnonor.idp.protocol.arnavi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.arnavi.filters.ArnaviMessageFilter;

/**
 * Сервер Grizzly для протокола Arnavi
 *
 */
public class ArnaviServerConnector extends IDPTcpServerConnector {

    private static final Logger LOGGER = Logger.getLogger(ArnaviServerConnector.class.getName());
    /**
     * Holds only IMEIs currently marked connected. A disconnect removes the entry rather than
     * storing false.
     */
    private final Map<Long, Boolean> isConnections = new ConcurrentHashMap<>();

    /**
     * Конструктор по умолчанию
     *
     * @param messageHandler
     * @param id
     * @param configPrefix
     * @param threadFactory
     */
    public ArnaviServerConnector(IDPMessageHandler messageHandler
            , int id, String configPrefix
            , ManagedThreadFactory threadFactory) {
        super(messageHandler, id, configPrefix, false, threadFactory);
    }

    /**
     * Существует ли подключение
     *
     * @param imei идентификатор
     * @return true, если подключение существует
     */
    @Override
    public boolean hasSessionFor(long imei) {
        // An IMEI that was never reported, or was already removed, is absent and yields false.
        Boolean isConnect = isConnections.get(imei);
        isConnect = isConnect != null ? isConnect : false;
        return isConnect;
    }

    /**
     * Остановка коннектора
     *
     * @throws IDPConnectorException
     */
    @Override
    public void stop() throws IDPConnectorException {
        super.stop();
    }

    /**
     * Настройка цепочки фильтров
     *
     * @param f
     */
    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // The filter receives this connector so it can register and unregister connections with
        // it.
        f.add(new ArnaviMessageFilter(this));
    }

    /**
     * A null IMEI is ignored. isConnect is unboxed, so it must not be null; true stores the IMEI
     * and false removes it.
     */
    public void setIsConnect(Long imei, Boolean isConnect) {
        if (imei == null) {
            return;
        }
        if (isConnect) {
            isConnections.put(imei, isConnect);
        } else {
            isConnections.remove(imei);
        }
    }
}
