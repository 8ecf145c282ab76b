/*
 * Outbound TCP client connector that decodes Surgard traffic through a SurgardMessageFilter whose
 * processors come from SurgardProtocolProcessorFactory, so received object ids are read as four
 * hex digits.
 */
package ru.melnonor.idp.protocol.surgard_in;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.idp.protocol.surgard_v4.filters.SurgardMessageFilter;

public class IDPTcpSurgardClientInConnector extends IDPTcpClientConnector {
	public IDPTcpSurgardClientInConnector(IDPMessageHandler handler, int id,
			String name, ManagedThreadFactory threadFactory, ScheduledThreadPoolExecutor reconnectExecutor) {
		super(handler, id, name, threadFactory, false, reconnectExecutor);
	}

	@Override
	protected void setupFilterchain(FilterChainBuilder f) {
		// The false flag is the client-side setting; the server connector passes true to the same
		// filter.
		f.add(new SurgardMessageFilter(this,
				new SurgardProtocolProcessorFactory(), false));
	}

}
