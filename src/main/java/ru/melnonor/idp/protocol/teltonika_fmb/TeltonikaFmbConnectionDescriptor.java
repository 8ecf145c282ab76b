/*
 * Binds one accepted Grizzly connection to the TeltonikaFmbProcessor created for it. The message
 * filter forwards the connection's connect, disconnect and read events through this descriptor,
 * which it stores on the connection.
 */
package ru.melnonor.idp.protocol.teltonika_fmb;

import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;

public class TeltonikaFmbConnectionDescriptor extends IDPTcpConnectionDescriptor {

	private static final Logger LOGGER = Logger.getLogger(TeltonikaFmbConnectionDescriptor.class.getName());
	TeltonikaFmbProcessor processor;
	
	public TeltonikaFmbConnectionDescriptor(Connection peer, TeltonikaFmbProcessor processor) {
		super(peer);
		this.processor = processor;
	}

	public void processConnect() {
		processor.processConnect();
	}
	public void proccesDisconnect() {
		processor.processDisconect();
	}
	/**
	 * Receives the whole byte array that the filter copied out of one incoming buffer.
	 */
	public void proccesRead(byte[] bytes) {
		processor.processRead(bytes);
	}
}
