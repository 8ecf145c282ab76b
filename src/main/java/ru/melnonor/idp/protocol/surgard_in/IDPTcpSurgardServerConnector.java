/*
 * Server-side Surgard connector that keeps the V4 server connector's behaviour but installs a
 * SurgardMessageFilter built with SurgardProtocolProcessorFactory, so each connection is processed
 * by IDPSurgardProtocolProcessor.
 */
package ru.melnonor.idp.protocol.surgard_in;

import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.protocol.surgard_v4.filters.SurgardMessageFilter;
import ru.melnonor.idp.protocol.surgard_v4.in.IDPTcpSurgardV4ServerConnector;

public class IDPTcpSurgardServerConnector extends IDPTcpSurgardV4ServerConnector {

	private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpSurgardServerConnector");
	
	public IDPTcpSurgardServerConnector(IDPMessageHandlerComposite handler, int id,
			String name, ManagedThreadFactory threadFactory) {
		super(handler, id, name, threadFactory);
	}

	@Override
	protected void setupFilterchain(FilterChainBuilder f) {
		// Passes true where the client connector passes false for the same filter argument.
		f.add(new SurgardMessageFilter(this,
				new SurgardProtocolProcessorFactory(), true));
	}
}
