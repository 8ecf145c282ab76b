/*
 * Serial-port SMS receiver connector. After the base start it raises RTS on the port, then feeds
 * port events to a lazily created SMS protocol processor. The processor is created once and reused
 * whenever a listener is rebuilt, and timeout checks are forwarded to it once it exists.
 */
package ru.melnonor.idp.protocol.sms;

import jssc.SerialPortException;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.serial.IDPSerialConnector;
import ru.melnonor.idp.connector.serial.IDPSerialListener;

public class IDPSerialSmsReceiverConnector extends IDPSerialConnector
{
	/**
	 * Null until the first listener is made, so checkTimeout does nothing before then.
	 */
	private IDPProtocolProcessor protocolProcessor = null;

	public IDPSerialSmsReceiverConnector(IDPMessageHandler handler, int id, String name)
	{
		super(handler, id, name, false);
	}

	@Override
	public void start() throws IDPConnectorException
	{
		super.start();
		try
		{
			getSerialPort().setRTS(true);
		}
		catch (SerialPortException ex)
		{
			// A failure to set RTS aborts start with a connector exception that wraps the serial
			// error, after the base start has already run.
			throw new IDPConnectorException("unable to set RTS", ex);
		}
	}

	@Override
	protected IDPSerialListener makeSerialListener()
	{
		if (null == protocolProcessor)
		{
			protocolProcessor = new IDPSmsProtocolProcessor(this, this);
		}
		return new IDPSerialListener(getSerialPort(), protocolProcessor);
	}

	@Override
	public void checkTimeout()
	{
		if (null != protocolProcessor)
		{
			protocolProcessor.checkTimeout();
		}
	}
}
