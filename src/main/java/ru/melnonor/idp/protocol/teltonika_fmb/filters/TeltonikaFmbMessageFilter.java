/*
 * Grizzly filter that runs the Teltonika FMB connection lifecycle. On accept it creates a
 * processor and a connection descriptor, stores both as connection attributes, and registers the
 * connection with the server connector under the descriptor's sid. Read and close events look the
 * descriptor up again by the attribute name "ConnectionDescriptor". Incoming buffers are copied
 * into byte arrays for the processor, and outgoing byte arrays are wrapped into Grizzly buffers on
 * write. Each handler logs the peer and hands control on with the invoke action.
 */
package ru.melnonor.idp.protocol.teltonika_fmb.filters;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbConnectionDescriptor;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbProcessor;
import ru.melnonor.idp.server.Utils;

public class TeltonikaFmbMessageFilter extends IDPConnectorFilter {

	private static final Logger LOGGER = Logger.getLogger(TeltonikaFmbMessageFilter.class.getName());

	public TeltonikaFmbMessageFilter(IDPConnector connector) {
		super(connector);
	}

	@Override
	public NextAction handleAccept(FilterChainContext ctx) throws IOException {		
		final Connection conn = ctx.getConnection();
		
		LOGGER.log(Level.FINE, "---- TeltonikaFmbMessageFilter.handleAccept() :\n"
				+" connected from = "+Utils.getConnectorPeerAddr(this.getConnector(), ctx));

		TeltonikaFmbProcessor processor = new TeltonikaFmbProcessor(getConnector(), conn);
		conn.getAttributes().setAttribute("Processor", processor);
		
		TeltonikaFmbConnectionDescriptor cdesc = new TeltonikaFmbConnectionDescriptor(ctx.getConnection(), processor);
		// Later read and close events find the descriptor only through this attribute name, so it
		// must match the lookups in handleRead and handleClose.
		conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);

		((IDPTcpServerConnector)getConnector()).registerConnection(cdesc.getSid(), conn);
		// Runs after registration, so the processor's connect handling happens while the
		// connection is already reachable under its sid.
		cdesc.processConnect();
		

		return ctx.getInvokeAction();
	}

	@Override
	public NextAction handleClose(FilterChainContext ctx) throws IOException {

		LOGGER.log(Level.FINE, "---- TeltonikaFmbMessageFilter.handleClose() :\n"
				+" disconnected from = "+Utils.getConnectorPeerAddr(this.getConnector(), ctx));

		// Yields null if no descriptor was stored on this connection; in that case nothing is
		// disconnected or unregistered.
		TeltonikaFmbConnectionDescriptor cdesc = (TeltonikaFmbConnectionDescriptor) ctx.getConnection().getAttributes()
				.getAttribute("ConnectionDescriptor");

		if (null != cdesc) {
			cdesc.proccesDisconnect();
			
			((IDPTcpServerConnector)getConnector()).unregisterConnection(cdesc.getSid());
		}

		return ctx.getInvokeAction();
	}

	@Override
	public NextAction handleRead(FilterChainContext ctx) throws IOException {
		
		TeltonikaFmbConnectionDescriptor cdesc = (TeltonikaFmbConnectionDescriptor) ctx.getConnection().getAttributes()
				.getAttribute("ConnectionDescriptor");
		// The descriptor is used without a null check, so this relies on handleAccept having run
		// for the same connection.
		cdesc.updateTs();
		Buffer buffer = ctx.getMessage();
		final byte bytes[];
		// Copies exactly the unread bytes from position to limit into a standalone array; for
		// example, a 17-byte segment becomes a byte[17].
		final int bufferLen = buffer.remaining();
		bytes = new byte[bufferLen];
		buffer.get(bytes);

		LOGGER.log(Level.FINE, "---- TeltonikaFmbMessageFilter.handleRead() :\n"
				+" read from = "+Utils.getConnectorPeerAddr(this.getConnector(), ctx)
				+"\n length    = "+bytes.length
				+"\n bytes     = "+printBytes(bytes));
		
		cdesc.proccesRead(bytes);
		
		return ctx.getInvokeAction();
	}

	@Override
	public NextAction handleWrite(FilterChainContext ctx) throws IOException {

		// Writes through this chain must carry a byte[] message, because the cast fails for any
		// other type.
		byte bytes[] = (byte[]) ctx.getMessage();

		LOGGER.log(Level.FINE, "---- TeltonikaFmbMessageFilter.handleWrite() :\n"
				+" write to = "+Utils.getConnectorPeerAddr(this.getConnector(), ctx)
				+"\n length   = "+bytes.length
				+"\n bytes    = "+printBytes(bytes));

		final Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
		
		buffer.allowBufferDispose(true);
		buffer.put(bytes);

		// After put, the position sits at the end of the data. flip sets the limit to the array
		// length and the position to zero, so the next filter reads from the start.
		buffer.flip();
		ctx.setMessage(buffer);
		return ctx.getInvokeAction();
	}

	/**
	 * Renders bytes as comma-separated two-digit hex. For example, bytes 0 and -1 give
	 * {0x00,0xFF}, and an empty array gives {}.
	 */
	private String printBytes(byte[] bytes) {
		String out = "{";
		for (int ib=0; ib < bytes.length; ib++) {
			if (ib > 0)
				out += ",";
			out += String.format("0x%02X", bytes[ib]);
		}
		out += "}";
		return out;
	}
	

}
