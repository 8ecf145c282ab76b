/*
 * Reads the type byte at index 9 of each framed message and drives the connector's send loop. For
 * type 0x11, a byte 0x31 at index 11 counts as an acknowledgement: the in-flight message is
 * completed and the next is sent; otherwise the last message is written again after a second. Type
 * 0x12 queues the POLLING_MES reply, completes the in-flight message and sends the next. Other
 * types are ignored.
 */
package ru.melnonor.idp.protocol.f1com.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.protocol.f1com.F1ComConnectionDescriptor;
import ru.melnonor.idp.protocol.f1com.F1ComProtocol;
import ru.melnonor.idp.protocol.f1com.IDPTcpF1ComServerConnector;

public class F1ComMessageParser extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.F1ComMessageParser");

    public F1ComMessageParser(IDPConnector connector) {
        super(connector);
    }

    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        F1ComConnectionDescriptor cdesc
                = (F1ComConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Close handling stops here for a connection that never received a descriptor.
        if (null == cdesc) {
            return ctx.getStopAction();
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        byte[] bytes = (byte[]) ctx.getMessage();
        int bufferLen = bytes.length;
        // Index 9 exists because the framing filter passes on only frames of 10 or more bytes.
        switch (bytes[9]) {
            case 0x11: {
                logger.log(Level.INFO, "F1COM DEBUG Alarm ack message");
                // A frame with length byte zero has 11 bytes, so index 11 is absent and the NACK
                // branch is taken.
                if (bufferLen > 11 && 0x31 == bytes[11]) {
                    getF1ComConnector().finishSending();
                    getF1ComConnector().sendNext();
                    logger.log(Level.INFO, "F1COM DEBUG Alarm ACK");
                } else {
                    getF1ComConnector().resendLast();
                    logger.log(Level.INFO, "F1COM DEBUG Alarm NACK");
                }
                break;
            }

            case 0x12: {
                logger.log(Level.INFO, "F1COM DEBUG Polling message");
                F1ComConnectionDescriptor cdesc
                        = (F1ComConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
                List<IDPMessage> q = new ArrayList<>();
                // The reply goes to the tail of the queue. Because finishSending follows, an event
                // still awaiting its acknowledgement is reported delivered, and sendNext writes
                // whatever is at the head, possibly earlier events before the reply.
                q.add(new IDPMessage(getConnector(), F1ComProtocol.POLLING_MES, cdesc.getSid()));
                getF1ComConnector().addMessages(q);
                getF1ComConnector().finishSending();
                getF1ComConnector().sendNext();
                break;
            }
        }

        return ctx.getInvokeAction();
    }

    private IDPTcpF1ComServerConnector getF1ComConnector() {
        return (IDPTcpF1ComServerConnector) getConnector();
    }

}
