/*
 * TCP server connector for Teltonika FMB devices. It installs TeltonikaFmbMessageFilter as its
 * only filter and keeps a thread-safe map of the IMEIs that count as connected. setIsConnect
 * updates that map and hasSessionFor reads it.
 */
package ru.melnonor.idp.protocol.teltonika_fmb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.teltonika_fmb.filters.TeltonikaFmbMessageFilter;

public class TeltonikaFmbServerConnector extends IDPTcpServerConnector {

	private static final Logger LOGGER = Logger.getLogger(TeltonikaFmbServerConnector.class.getName());
	/**
	 * Holds only IMEIs marked as connected. A false mark removes the key instead of storing false,
	 * so every stored value is true.
	 */
	private final Map<Long, Boolean> isConnections = new ConcurrentHashMap<Long, Boolean>();

	public TeltonikaFmbServerConnector(IDPMessageHandler handler, int id,
			String name, ManagedThreadFactory factory) {
		super(handler, id, name, false, factory);
		
	}

	@Override
	public boolean hasSessionFor(long imei) { 
		Boolean isConnect = isConnections.get(imei);
		// An IMEI that was never set, or was removed, is absent and yields false.
		isConnect = isConnect != null ? isConnect : false;
		return isConnect;
	}

	@Override
	public void stop() throws IDPConnectorException {
		super.stop();
	}
	@Override
	protected void setupFilterchain(FilterChainBuilder f) {
		f.add(new TeltonikaFmbMessageFilter(this));
	}
	/**
	 * A null imei is ignored. isConnect must not be null, because it is unboxed in the test below.
	 */
	public void setIsConnect(Long imei, Boolean isConnect) {
		if (imei == null) return;
		if (isConnect) {
			isConnections.put(imei, isConnect);
		} else {
			isConnections.remove(imei);
		}
	}
}
