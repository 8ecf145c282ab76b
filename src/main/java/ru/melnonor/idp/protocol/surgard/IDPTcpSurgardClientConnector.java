/*
 * Surgard variant of the V4 TCP connector that only switches on useAccountCode and logs under its
 * own class name. Sending and event formatting are inherited from IDPTcpSurgardV4ClientConnector.
 */
package ru.melnonor.idp.protocol.surgard;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import ru.melnonor.idp.protocol.surgard_v4.IDPSurgardV4OutboundHandler;
import ru.melnonor.idp.protocol.surgard_v4.IDPTcpSurgardV4ClientConnector;

public class IDPTcpSurgardClientConnector extends IDPTcpSurgardV4ClientConnector 
{
    private static final Logger logger = Logger.getLogger(IDPTcpSurgardClientConnector.class.getName());

    public IDPTcpSurgardClientConnector(IDPSurgardV4OutboundHandler handler, int id, String name, 
            ManagedThreadFactory factory, ScheduledThreadPoolExecutor executor) 
    {
        super(handler, id, name, factory, executor);
        // Set after the base constructor has run, so this value is the one left in effect.
        useAccountCode = true;
    }

    @Override
    protected Logger getLogger() 
    {
        return logger;
    }
   
}
