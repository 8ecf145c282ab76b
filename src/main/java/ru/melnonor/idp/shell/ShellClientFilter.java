/*
 * Handles data read from shell connections. It copies the buffer's remaining bytes and looks up
 * the connection UUID that ShellClientBean.connect attached. It then hands both to the bean's
 * asynchronous sendResponse and lets the chain continue.
 */
package ru.melnonor.idp.shell;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.server.shell.ShellClientBeanLocal;

@Singleton
@Lock(LockType.READ)
public class ShellClientFilter extends BaseFilter {
    private static final Logger log = Logger.getLogger(ShellClientFilter.class.getName());

    @EJB
    private ShellClientBeanLocal shellClientBean;

    @Override
    public NextAction handleRead(final FilterChainContext ctx) throws IOException {
        log.fine("handleRead(): from peer address: " + ctx.getConnection().getPeerAddress());

        final Buffer buffer = ctx.getMessage();
        // Copies exactly the unread bytes, so the payload passed on no longer depends on the
        // Grizzly buffer.
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        // The value is null for a connection not opened through connect, because only that method
        // sets the attribute.
        final String connectionId = (String) ctx.getConnection().getAttributes().getAttribute("con_uuid");
        log.log(Level.FINE, "handleRead(): try to send to connection uuid = {0}; bytes: {1}",
                new Object[]{connectionId, Utils.bytesToHex(bytes)});
        shellClientBean.sendResponse(connectionId, bytes);
        // The invoke action passes the message on to the next filter, and ShellClientBean adds
        // none after this one.
        return ctx.getInvokeAction();
    }
}
