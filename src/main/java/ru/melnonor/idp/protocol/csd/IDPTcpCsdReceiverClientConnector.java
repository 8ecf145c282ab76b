/*
 * TCP tunnel client connector that routes CSD modem traffic to one lazily created
 * IDPCsdProtocolProcessor, reused on every emitProtocolProcessor call; timeout checks are
 * forwarded to it once it exists and ignored before.
 */
package ru.melnonor.idp.protocol.csd;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.enterprise.concurrent.ManagedThreadFactory;

import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.tunnel.IDPTcpTunnelClientConnector;

public class IDPTcpCsdReceiverClientConnector extends IDPTcpTunnelClientConnector {

	private IDPProtocolProcessor protocolProcessor;

	public IDPTcpCsdReceiverClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory, ScheduledThreadPoolExecutor executor) {
		super(handler, id, name, factory, false, executor);
	}

	@Override
	protected IDPProtocolProcessor emitProtocolProcessor() {
		// Creating the processor only once keeps its buffer and call state across repeated calls.
		if(null == protocolProcessor) {
			protocolProcessor = new IDPCsdProtocolProcessor(this, this);
		}
		return protocolProcessor;
	}

	@Override
	public void checkTimeout() {
		if(null != protocolProcessor) {
			protocolProcessor.checkTimeout();
		}
	}
}
