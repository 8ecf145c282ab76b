/*
 * Serial-port connector that feeds CSD modem traffic into a single IDPCsdProtocolProcessor.
 * Starting raises RTS after the inherited start, and a port failure becomes IDPConnectorException.
 * The processor is created on the first listener build and reused by later builds, so call state
 * survives when a listener is re-created. Timeout checks go to it once it exists.
 */
package ru.melnonor.idp.protocol.csd;

import jssc.SerialPortException;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.serial.IDPSerialConnector;
import ru.melnonor.idp.connector.serial.IDPSerialListener;

/**
 * Коннектор для приема пакетов передачи от чтения по COM-порту.
 */
public class IDPSerialCsdReceiverConnector extends IDPSerialConnector {

	private IDPProtocolProcessor protocolProcessor = null;

	public IDPSerialCsdReceiverConnector(IDPMessageHandler handler, int id, String name) {
		super(handler, id, name, false);
	}

	/**
	 * Установка RTS приемнику
	 * @throws ru.melnonor.idp.connector.IDPConnectorException
	 */
	@Override
	public void start() throws IDPConnectorException {
		super.start();
		try {
			getSerialPort().setRTS(true);
		} catch (SerialPortException ex) {
			throw new IDPConnectorException("unable to set RTS", ex);
		}
	}

	@Override
	protected IDPSerialListener makeSerialListener() {
		if(null == protocolProcessor){
			protocolProcessor = new IDPCsdProtocolProcessor(this,this);
		}
		return new IDPSerialListener(getSerialPort(), protocolProcessor);
	}
	
	@Override
	public void checkTimeout() {
		if(null!=protocolProcessor){
			// Before any listener has been built, no processor exists and the check does nothing.
			protocolProcessor.checkTimeout();
		}
	}
}
