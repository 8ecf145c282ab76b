/*
 * Base for connectors that exchange text over a serial port. start opens the port named by the
 * PORT_NAME setting at 19200 baud, 8 data bits, 1 stop bit, no parity and no flow control. It then
 * attaches a listener, supplied by the subclass through makeSerialListener, for received
 * characters. The started flag turns repeated start or stop calls into no-ops. sendString writes
 * to the open port and reports port errors as false.
 */
package ru.melnonor.idp.connector.serial;

import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;

public abstract class IDPSerialConnector extends IDPConnector implements IDPDataSender {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPSerialConnector");

    private SerialPort serialPort = null;
    private IDPSerialListener listener = null;

    public IDPSerialConnector(IDPMessageHandler handler,
            int id,
            String name,
            boolean outbound) {
        super(handler, id, name, outbound);
    }

    @Override
    public void start() throws IDPConnectorException {
        if (started) {
            return;
        }
        logger.log(Level.INFO, "{0}: starting...", this);
        // A new SerialPort object is made on every start, replacing any earlier one.
        serialPort = new SerialPort(getString("PORT_NAME"));
        try {
            serialPort.openPort();
            serialPort.setParams(
                    SerialPort.BAUDRATE_19200,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            // Called only after the port is open and configured, so the subclass can build its
            // listener around getSerialPort.
            listener = makeSerialListener();
            serialPort.addEventListener(listener, SerialPort.MASK_RXCHAR);
        } catch (SerialPortException ex) {
            // Releases a port that opened before the failure; started stays false, so start may be
            // retried.
            if (serialPort.isOpened()) {
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                }
            }
            throw new IDPConnectorException("unable to open serial port", ex);
        }
        started = true;
    }

    @Override
    public void stop() throws IDPConnectorException {
        if (!started) {
            return;
        }
        logger.log(Level.INFO, "{0}: stopping...", this);
        // Cleared before closing, so the connector counts as stopped even if closing the port
        // throws.
        started = false;
        try {
            // A failure to detach the listener is ignored so the port close is still attempted.
            serialPort.removeEventListener();
        } catch (SerialPortException e) {
        }
        try {
            serialPort.closePort();
        } catch (SerialPortException ex) {
            throw new IDPConnectorException("unable to close serial port", ex);
        }
    }

    protected SerialPort getSerialPort() {
        return serialPort;
    }

    @Override
    public boolean sendString(String s) {
        // On a closed port the listener is detached and false is returned without writing.
        if (!serialPort.isOpened()) {
            try {
                logger.log(Level.INFO, "{0}: serial port closed", new Object[]{this});
                serialPort.removeEventListener();
            } catch (SerialPortException e) {
            }
            return false;
        }
        try {
            logger.log(Level.FINE, "{0}: SEND({1}): \"{2}\"", new Object[]{this, s.length(), s});
            // Returns the library's own success flag for the write.
            return serialPort.writeString(s);
        } catch (SerialPortException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    protected abstract IDPSerialListener makeSerialListener();
}
