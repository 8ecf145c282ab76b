/*
 * Grizzly filter that turns decoded contact packets into handler messages and tracks each device
 * connection from connect to close. On a read it takes the per-connection descriptor stored under
 * the "ConnectionDescriptor" attribute and stamps every history record with that device's
 * identity. It then passes the batch to the connector's handler and queues the packet's ack or
 * nack, depending on the handler's answer. A connect event first closes any older connection for
 * the same IMEI, then reports the session opening, registers the descriptor and sends an online
 * record. A close sends an offline record, reports the session closing and deregisters the
 * descriptor.
 */
package ru.melnonor.idp.protocol.contact5.filters;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Closeable;
import org.glassfish.grizzly.GrizzlyFuture;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.FilterChainEvent;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.contact5.C5ConnectionDescriptor;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPTcpContact5ServerConnector;
import ru.melnonor.idp.server.ObjIdent;

public class ContactMessageProcessor extends IDPConnectorFilter {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.ContactMessageProcessor");
    
    public ContactMessageProcessor(IDPTcpContact5ServerConnector connector) {
        super(connector);
    }

    /**
     * Narrows the inherited connector to the Contact-5 TCP type that the constructor accepts; the
     * cast relies on the superclass returning that same object.
     */
    @Override
    public IDPTcpContact5ServerConnector getConnector() {
        return (IDPTcpContact5ServerConnector) super.getConnector();
    }
    
    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        // Precondition: the connection already carries a C5ConnectionDescriptor under this key,
        // since cdesc is dereferenced below without a check.
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        
        ContactProcessorPacket packet = (ContactProcessorPacket) ctx.getMessage();
        
        // The array is sized to the record count and filled in order, so no slot stays null; an
        // empty packet still reaches the handler as a zero-length batch.
        IDPMessage[] messages = new IDPMessage[packet.getMessages().length];
        int counter = 0;
        
        // The external id depends only on the IMEI, so it is computed once per packet and shared
        // by every record.
        long extId = Obj.extIdFromIMEI(cdesc.getImei());
        
        for(ContactHistoryRec hr:packet.getMessages()) {
            
            // Identity fields are overwritten from the connection rather than trusted from the
            // record, so each record in the batch is attributed to the device that owns this
            // connection, always on channel SIM_1.
            hr.oid = extId;                // заполним поле objectID
            hr.firmware = cdesc.getFirmware(); // заполним поле версии ПО
            hr.imei = cdesc.getImei();     // заполним поле IMEI
            hr.receiveDate =  new Date();
            hr.channel = SessionChannelType.SIM_1.getValue();
            
            // The session id ties each message to the session reported in handleEvent.
            IDPMessage im = new IDPMessage(getConnector(), hr,cdesc.getSid());
            im.setFirmware(cdesc.getFirmware());
            im.setImei(cdesc.getImei());
            messages[counter] = im;
            counter++;
        }
        boolean valid;
        
        // The handler's boolean alone selects ack or nack; a handler exception is logged and
        // treated as rejection, so the device then gets the nack.
        try {
            valid = getConnector().getHandler().onMessages(getConnector(), cdesc.getSid(), cdesc.getImei(), messages);
        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, null, ex);
            valid = false;
        }
        if (valid) {
            cdesc.enqueueResponse(packet.getAck());
        } else {
            cdesc.enqueueResponse(packet.getNack());
        }
        // Passing the invoke action lets any later filter in the chain see the same packet.
        return ctx.getInvokeAction();
    }
    
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Without a descriptor there is no device identity to report, so the close passes through
        // with no handler calls and no deregistration.
        if (null == cdesc) {
            return ctx.getInvokeAction();
        }
        
        // Offline record mirroring the online one built in handleEvent, with the current time as
        // both event and receive date.
        ContactHistoryRec hr = new ContactHistoryRec();
        hr.setObjectGprsOnline(false, cdesc.getOid(), cdesc.getAccountCode(), SessionChannelType.UNKNOWN.getValue());
        hr.imei = cdesc.getImei();     // заполним поле IMEI
        hr.firmware = cdesc.getFirmware();
        hr.date = new Date();
        hr.receiveDate =  new Date();
        hr.channel = SessionChannelType.SIM_1.getValue();
        IDPMessage[] m = new IDPMessage[1];
        m[0] = new IDPMessage(getConnector(), hr, cdesc.getSid());
        m[0].setImei(cdesc.getImei());
        m[0].setFirmware(cdesc.getFirmware());
        
        // A handler failure is only logged, so the session close and the deregistration below
        // still run.
        try {
            getConnector().getHandler().onMessages(getConnector(), cdesc.getSid(), cdesc.getImei(), m);
        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        // Order matters: the handler sees the offline record, then the session closing, and only
        // then is the descriptor dropped from the connector.
        getConnector().getHandler().onSessionClosed(getConnector(), cdesc.getSid(), new ObjIdent(cdesc.getImei(), cdesc.getAccountCode()), null);
        getConnector().removeConnection(cdesc);
        return ctx.getInvokeAction();
    }
    
    @Override
    public NextAction handleEvent(FilterChainContext ctx, FilterChainEvent event) throws IOException {
        // Only ContactConnectEvent is handled; any other event passes through unchanged.
        if (!(event instanceof ContactConnectEvent)) {
            return ctx.getInvokeAction();
        }
        ContactConnectEvent e = (ContactConnectEvent) event;
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) e.getConnection().getAttributes().getAttribute("ConnectionDescriptor");

        // need to check if we already have a session for this IMEI
        C5ConnectionDescriptor old = getConnector().getConnection(cdesc.getImei());
        // A registered descriptor for the same IMEI means the device reconnected. The registry
        // entry is removed and the old peer is closed, and r.get() blocks until that close
        // completes before the new session is registered. Interruption or failure of the wait is
        // swallowed and processing continues.
        if (null != old) {
            getConnector().removeConnection(cdesc);
            GrizzlyFuture<Closeable> r = old.getPeer().close();
            try {
                logger.log(Level.INFO, "{0}: disconnecting IMEI: {1}...", new Object[] {getConnector(), cdesc.getImei()});
                r.get();
            } catch (InterruptedException | ExecutionException f) {
            }
        }
        // session open message
        SessionProps props = new SessionProps();
        props.setFirmware(cdesc.getFirmware());
        // The session is reported open before the descriptor is registered and before the online
        // record is sent.
        getConnector().getHandler().onSessionOpened(getConnector(), cdesc.getSid(), new ObjIdent(cdesc.getImei(), cdesc.getAccountCode()), props);
        getConnector().addConnection(cdesc);

        ContactHistoryRec hr = new ContactHistoryRec();
        hr.setObjectGprsOnline(true, cdesc.getOid(), cdesc.getAccountCode(), SessionChannelType.UNKNOWN.getValue());
        hr.imei = cdesc.getImei();     // заполним поле IMEI
        hr.firmware = cdesc.getFirmware();
        hr.date = new Date();
        hr.receiveDate =  new Date();
        hr.channel = SessionChannelType.SIM_1.getValue();
        IDPMessage[] m = new IDPMessage[1];
        m[0] = new IDPMessage(getConnector(), hr, cdesc.getSid());
        m[0].setImei(cdesc.getImei());
        m[0].setFirmware(cdesc.getFirmware());
        
        // message handling
        try {
            // A failure here is only logged; the connection stays registered and the session stays
            // open.
            getConnector().getHandler().onMessages(getConnector(), cdesc.getSid(), cdesc.getImei(), m);
        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return ctx.getInvokeAction();
    }
}
