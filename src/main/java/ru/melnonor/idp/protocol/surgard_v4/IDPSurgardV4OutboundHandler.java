/*
 * Connection and delivery callbacks for the Surgard V4 client connector. They reset the
 * connector's send state when a link comes up and always ask it to reconnect when the link drops.
 * They also log outgoing frames and turn the single reply byte into a delivered flag.
 */
package ru.melnonor.idp.protocol.surgard_v4;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;

public class IDPSurgardV4OutboundHandler extends IDPOutboundMessageHandler {

	private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPSurgardV4OutboundHandler");

	public IDPSurgardV4OutboundHandler(IDPMessageDeliveryHandler deliveryHandler) {
		super(deliveryHandler);
	}

	@Override
	public void onConnectionEstablished(IDPConnector connector) {
		// Assumes the connector is an IDPTcpSurgardV4ClientConnector; onRestore clears its queue
		// and its in-flight message.
		logger.log(Level.INFO, "{0}: connection established", new Object[] { connector });
		((IDPTcpSurgardV4ClientConnector)connector).onRestore();
	}

	@Override
	public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
		if (wasConnected) {
			logger.log(Level.INFO, "{0}: connection lost", new Object[] { connector });
		}
		// The not-started check only logs; tryConnect is called either way.
		if (!connector.isStarted()) {
			logger.log(Level.INFO, "{0}: not started", new Object[] { connector });
		}
		((IDPTcpClientConnector) connector).tryConnect();
	}
	
	@Override
	public void onSendToPeer(IDPConnector connector, IDPMessage message) {
		String m = (String) message.getPayload();
		// A null sid marks the ping frame that the client connector queues, so that frame is
		// logged as PING.
		if (null == message.getSid()) {
			logger.log(Level.FINE, "{0}: send PING: {1}", new Object[] { connector, m });
		} else {
			logger.log(Level.FINE, "{0}: send: {1}", new Object[] { connector, m });
		}
	}
	
	@Override
	public boolean onRecvFromPeer(IDPConnector connector, Object message) {
		// The peer's reply arrives as a single Byte; any value other than 6 returns false and is
		// logged as two hex digits, e.g. 21 is logged as 0x15.
		byte ackByte = (Byte)message;
		// 0x06 is ACK
		boolean delivered = 6 == ackByte;
		if (delivered) {
			logger.log(Level.FINE, "{0}: delivered", new Object[] { connector });
		} else {
			logger.log(Level.WARNING, "{0}: delivery failed with code: 0x{1}", new Object[] { connector,
					String.format("%02X", (Byte) ackByte) });
		}
		return delivered;
	}
}
