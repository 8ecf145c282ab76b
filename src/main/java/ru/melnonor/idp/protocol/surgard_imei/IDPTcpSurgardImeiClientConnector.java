/*
 * Surgard V4 TCP connector that changes only the event format and the logger. Each
 * ContactHistoryRec is turned into a Surgard string by SurgardImeiProtocol, which writes the
 * device IMEI into the line. Connection handling and scheduling stay in
 * IDPTcpSurgardV4ClientConnector.
 */
package ru.melnonor.idp.protocol.surgard_imei;

import java.io.Serializable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.surgard_v4.IDPSurgardV4OutboundHandler;
import ru.melnonor.idp.protocol.surgard_v4.IDPTcpSurgardV4ClientConnector;

public class IDPTcpSurgardImeiClientConnector extends IDPTcpSurgardV4ClientConnector
{
    private static final Logger logger = Logger.getLogger(IDPTcpSurgardImeiClientConnector.class.getName());


    public IDPTcpSurgardImeiClientConnector(IDPSurgardV4OutboundHandler handler, int id, String name, 
                   ManagedThreadFactory factory, ScheduledThreadPoolExecutor executor) 
    {
        super(handler, id, name, factory, executor);
    }

    @Override
    protected Serializable recToSurgard(ContactHistoryRec hr, int format, int receiver, int line, int prefix, int alertTs) 
    {
        // The arguments pass through unchanged, and the result is the String built by
        // SurgardImeiProtocol.
        return SurgardImeiProtocol.recToSurgard(hr, format, receiver, line, prefix, alertTs);
    }

    @Override
    protected Logger getLogger() 
    {
        return logger;
    }    
    
}
