/*
 * Runs the Navtelecom TCP server side. Its filter chain gets one NavtelecomMessageFilter, which
 * handles every connection event. A concurrent map records which device IMEIs currently have a
 * live session: callers mark a device with setIsConnect, and hasSessionFor answers from that map,
 * so both must be given the same IMEI values.
 */
package ru.melnonor.idp.protocol.navtelecom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;

public class NavtelecomServerConnector extends IDPTcpServerConnector
{

    private final static Logger LOGGER = Logger.getLogger(NavtelecomServerConnector.class.getName());

    /**
     * Holds only true entries, because a false flag removes the key; an absent key reads as no
     * session.
     */
    private final Map<Long, Boolean> isConnections = new ConcurrentHashMap<>();

    public NavtelecomServerConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory)
    {
        super(handler, id, name, false, factory);
    }

    @Override
    public boolean hasSessionFor(long imei)
    {
        Boolean isConnect = isConnections.get(imei);
        isConnect = isConnect != null ? isConnect : false;
        return isConnect;
    }

    /**
     * Stop connection.
     *
     * @throws IDPConnectorException
     */
    @Override
    public void stop() throws IDPConnectorException
    {
        super.stop();
    }

    /**
     * Setup filter chain.
     *
     * @param f message filter chain.
     */
    @Override
    protected void setupFilterchain(FilterChainBuilder f)
    {
        f.add(new NavtelecomMessageFilter(this));
    }
    
    public void setIsConnect(Long imei, Boolean isConnect)
    {
        if (imei==null)
            return;
        if (isConnect)
        {
            isConnections.put(imei, isConnect);
        }
        else
        {
            isConnections.remove(imei);
        }
    }

}
