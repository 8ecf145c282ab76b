/*
 * Binds one Grizzly TCP connection to its NavtelecomProcessor. The constructor hands the peer
 * connection to the base descriptor. Connect, disconnect and read events, including the read
 * bytes, are then passed to the processor unchanged.
 */
package ru.melnonor.idp.protocol.navtelecom;

import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

// --- Navtelecom
public class NavtelecomConnectionDescriptor extends IDPTcpConnectionDescriptor
{
    private final static Logger LOGGER = Logger.getLogger(NavtelecomConnectionDescriptor.class.getName());
    NavtelecomProcessor processor;
    
    public NavtelecomConnectionDescriptor(Connection peer,NavtelecomProcessor processor)
    {
        super(peer);
        this.processor = processor;
    }
    
    public void processConnect()
    {
        processor.processConnect();
    }

    public void proccesDisconnect()
    {
        processor.processDisconect();
    }

    public void proccesRead(byte[] bytes)
    {
        processor.processRead(bytes);
    }

}
