package ru.melnonor.idp.connector.serial;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import ru.melnonor.idp.connector.IDPProtocolProcessor;

/**
 * On each receive event reads the waiting bytes and passes them as one string (a char per byte) to
 * the protocol processor.
 */
public class IDPSerialListener implements SerialPortEventListener {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPSerialConnector");

    private final SerialPort serialPort;
    private final IDPProtocolProcessor processor;

    public IDPSerialListener(SerialPort serialPort, IDPProtocolProcessor processor) {
        this.serialPort = serialPort;
        this.processor = processor;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (!serialPort.isOpened()) {
            return;
        }
        // For receive events the event value is the number of bytes waiting; events with none are
        // ignored.
        if (event.isRXCHAR() & event.getEventValue() > 0) {
            try {
                // One char per byte, as the binary Altonika 200P packets need.
                String buffer = new String(serialPort.readBytes(event.getEventValue()), StandardCharsets.ISO_8859_1);
                processor.onStringRecv(buffer);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error while reading from serial port", ex);
                try {
                    serialPort.removeEventListener();
                } catch (SerialPortException e) {
                }
            }
        }
    }

    protected SerialPort getSerialPort() {
        return serialPort;
    }
}
