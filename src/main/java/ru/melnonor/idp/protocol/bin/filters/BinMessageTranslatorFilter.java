/*
 * Relays shell connections to device connections. handleAccept attaches a new ShellContext to each
 * connection. Until that context is authorized, every read is treated as an auth attempt: a V1
 * store request to address 0xFD whose first command has index 0x05AF and carries a token string.
 * The token is looked up in the injected TokenMapBean, which yields the device connection and the
 * shell address. After auth, the shell's descriptor is set to skip parsing, and later packets are
 * queued on the device's descriptor, V1 as commands and V2 as responses; handleClose undoes the
 * registration with the device session.
 */
package ru.melnonor.idp.protocol.bin.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.commands.v1.StoreResponseAckV1;
import ru.melnonor.bin2.protocol.PacketDescriptor;
import ru.melnonor.bin2.protocol.RemoteCommand;
import ru.melnonor.bin2.responses.StoreRequestV1;
import ru.melnonor.bin2.templates.CommandTemplates;
import ru.melnonor.bin2.templates.ParsedCommand;
import ru.melnonor.bin2.templates.ParsedStructure;
import ru.melnonor.bin2.templates.TemplateException;
import ru.melnonor.idp.logging.PreLog;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.ShellContext;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.protocol.bin.tokens.Token;
import ru.melnonor.idp.protocol.bin.tokens.TokenMapBean;
import ru.melnonor.idp.server.Utils;

@Stateless
public class BinMessageTranslatorFilter extends BaseFilter {

    /**
     * Looked up by token string in tryAuth; a token supplies the device connection, the shell
     * address and a validity check.
     */
    @EJB
    private TokenMapBean tokenMap;

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.BinMessageTranslatorFilter");

    @Override
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        logger.log(Level.INFO, "{0}: SHELL connected", Utils.getPeerAddr(ctx));
        // create shell context
        ctx.getConnection().getAttributes().setAttribute("ShellContext", new ShellContext());
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {

        // The IMEI part comes from makeImeiString and is empty when no ShellContext exists or its
        // IMEI is 0.
        logger.log(Level.INFO, "{0}: SHELL disconnected, imei:{1}", new Object[]{Utils.getPeerAddr(ctx), makeImeiString(ctx.getConnection())});

        // Each link from shell context to device connection, descriptor and session may be
        // missing, for example for a shell that closed before authorizing; any missing link ends
        // cleanup without error.
        ShellContext sc = (ShellContext) ctx.getConnection().getAttributes().getAttribute("ShellContext");
        if (null == sc) {
            return ctx.getInvokeAction();
        }

        Connection dc = sc.getDevice();
        if (null == dc) {
            return ctx.getInvokeAction();
        }

        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) dc.getAttributes().getAttribute("ConnectionDescriptor");
        if (null == ddesc) {
            return ctx.getInvokeAction();
        }

        DeviceSession ds = ddesc.getSession();
        if (null == ds) {
            return ctx.getInvokeAction();
        }

        // Frees the shell's address and removes this connection from the device session, reversing
        // the addShell call made in tryAuth.
        ds.unlockShellAddress(sc.getAddress());
        ds.dropShell(ctx.getConnection());

        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) {
        ShellContext sc = (ShellContext) ctx.getConnection().getAttributes().getAttribute("ShellContext");
        // Until authorized, every packet goes to tryAuth, which expects a parsed StoreRequestV1
        // rather than a PacketDescriptor.
        if (!sc.isAuthorized()) {
            return tryAuth(ctx);
        }
        // Once tryAuth has set skip parsing on this connection's descriptor, the parser filter
        // hands over the PacketDescriptor unchanged, which this cast expects.
        PacketDescriptor pdesc = (PacketDescriptor) ctx.getMessage();

        if (!pdesc.isValid()) {
            return fatal(ctx, "invalid packet: " + pdesc.toString());
        }

        try {

            if (1 == pdesc.getVersion() || 2 == pdesc.getVersion()) {
                return processPacket(ctx);
            } else {
                return fatal(ctx, "unsupported packet version: " + pdesc.getVersion());
            }

        } catch (Exception e) {
            return fatal(ctx, e.toString());
        }
    }

    private NextAction processPacket(FilterChainContext ctx) {

        PacketDescriptor pdesc = (PacketDescriptor) ctx.getMessage();
        ByteBuffer buffer = pdesc.getBuffer();

        ShellContext sc = (ShellContext) ctx.getConnection().getAttributes().getAttribute("ShellContext");
        if (!sc.isAuthorized()) {
            return fatal(ctx, "authorization required");
        }
        // The shell must send from the address its token assigned; bytes are compared signed and
        // printed masked to 0–255.
        if (sc.getAddress() != pdesc.getSrcAddress()) {
            return fatal(ctx, "invalid shell SRC address: " + (pdesc.getSrcAddress() & 0xff) + ", must be: " + (sc.getAddress() & 0xff));
        }

        // If the device connection is closed, the packet is dropped without error and the chain
        // still continues.
        Connection devicePeer = sc.getDevice();
        if (devicePeer.isOpen()) {
            BinConnectionDescriptor ddesc = (BinConnectionDescriptor) devicePeer.getAttributes().getAttribute("ConnectionDescriptor");

            // V1 packets from the shell become commands for the device, and V2 packets are queued
            // as responses. Both wrap the whole packet buffer together with the shell connection.
            if (1 == pdesc.getVersion()) {
                logger.log(Level.FINE, "{0}: TRANSLATE forward to oid:{1}, imei:{2} {3}: {4}", new Object[]{Utils.getPeerAddr(ctx), ddesc.getSession().getDevice().getOid(), "[" + ddesc.getSession().getDevice().getImeiCode() + "]", Utils.getPeerAddr(devicePeer), Utils.bytesToHex(buffer.array())});
                ddesc.enqueueCommand(new RemoteCommand(pdesc, buffer, ctx.getConnection()));
            } else if (2 == pdesc.getVersion()) {
                logger.log(Level.FINE, "{0}: BACK RESPONSE BY BROADCAST to oid:{1}, imei:{2} {3}: {4}", new Object[]{Utils.getPeerAddr(ctx), ddesc.getSession().getDevice().getOid(), "[" + ddesc.getSession().getDevice().getImeiCode() + "]", Utils.getPeerAddr(devicePeer), Utils.bytesToHex(buffer.array())});
                ddesc.enqueueResponse(new RemoteCommand(pdesc, buffer, ctx.getConnection()));
            }
        }

        return ctx.getInvokeAction();
    }

    private NextAction tryAuth(FilterChainContext ctx) {

        // The shell parser yields StoreRequestV1 only for V1 function 3, so any other first packet
        // closes the connection.
        if (!(ctx.getMessage() instanceof StoreRequestV1)) {
            return fatal(ctx, "auth request expected");
        }

        try {
            StoreRequestV1 storeRequest = (StoreRequestV1) ctx.getMessage();
            if (storeRequest.getDstAddress() != (byte) 0xFD) {
                return fatal(ctx, "invalid dst address: " + (storeRequest.getDstAddress() & 0xff));
            }

            // If the request holds no commands, the method falls through to the invoke action
            // without authorizing, and the next packet is again treated as an auth attempt.
            List<ParsedCommand> parsed = CommandTemplates.parseCommands(storeRequest);
            // only the first parsed command is taken as the auth command
            Iterator<ParsedCommand> iterator = parsed.iterator();
            if (iterator.hasNext()) {
                ParsedCommand p = iterator.next();
                if (p.getIndex() != 0x05AF) {
                    return fatal(ctx, "auth command expected");
                }

                // The token text is the "token" field of the first structure of the auth command.
                String t = (String) ((ParsedStructure) p.getStructures().get(0)).get("token");
                logger.log(Level.INFO, "token requested");
                Token token = tokenMap.popToken(t);
                Connection device = null == token ? null : token.connection;
                // A missing token, a missing or closed device connection, or an invalid token all
                // close the shell and stop the chain without going through fatal.
                if (null == token || null == device || !device.isOpen() || !token.isValid()) {
                    logger.log(Level.INFO, "token " + token + " device " + device + " ");
                    ctx.getConnection().close();
                    return ctx.getStopAction();
                } else {

                    BinConnectionDescriptor shellDesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
                    ShellContext sc = (ShellContext) ctx.getConnection().getAttributes().getAttribute("ShellContext");
                    // The context is marked authorized before the acknowledgement is written, so
                    // the next read goes to processPacket.
                    sc.setAuthorized(true);
                    sc.setDevice(device);
                    sc.setAddress(token.address);

                    // From the next packet on, the parser filter passes this connection's packets
                    // through unparsed.
                    shellDesc.setSkipParsing(true);

                    PreLog preLog = (PreLog) ctx.getConnection().getAttributes().getAttribute("PreLog");
                    // Shell traffic logging is switched on under the device IMEI.
                    preLog.enableLog(Long.toString(sc.getDeviceImei()));

                    BinConnectionDescriptor ddesc = (BinConnectionDescriptor) device.getAttributes().getAttribute("ConnectionDescriptor");
                    // Without a device descriptor the shell is still authorized but not registered
                    // in a session, and handleClose then finds nothing to unregister.
                    if (null != ddesc) {
                        logger.log(Level.INFO, "{0}: TOKEN ACCEPTED oid:{1}, imei:[{2}]", new Object[]{Utils.getPeerAddr(ctx), ddesc.getSession().getDevice().getOid(), ddesc.getSession().getDevice().getImeiCode()});
                        ddesc.getSession().addShell(sc.getAddress(), ctx.getConnection());
                    }
                    // The acknowledgement is built from the request's packet number and its
                    // destination and source addresses, in that order.
                    ctx.getConnection().write(new StoreResponseAckV1(storeRequest.getPacketNumber(), storeRequest.getDstAddress(), storeRequest.getSrcAddress()));
                }
            }
        } catch (TemplateException ex) {
            ex.printStackTrace();
            return fatal(ctx, "invalid auth packet: " + ex.toString());
        }

        return ctx.getInvokeAction();
    }

    /**
     * Logs at SEVERE with the peer address and IMEI, closes the shell connection and stops the
     * chain.
     */
    private NextAction fatal(FilterChainContext ctx, String message) {

        logger.log(Level.SEVERE,
                "{0}: SHELL error: {1}, imei:{2}",
                new Object[]{Utils.getPeerAddr(ctx), message, makeImeiString(ctx.getConnection())}
        );

        ctx.getConnection().close();
        return ctx.getStopAction();
    }

    /**
     * Returns the device IMEI in brackets, or an empty string when there is no ShellContext or its
     * IMEI is 0.
     */
    private String makeImeiString(Connection conn) {
        String imei = "";
        ShellContext sc = (ShellContext) conn.getAttributes().getAttribute("ShellContext");
        if (null != sc) {
            imei = 0 == sc.getDeviceImei() ? "" : "[" + sc.getDeviceImei() + "]";
        }
        return imei;
    }

}
