/*
 * Serial-port connector for an Altonika receiver that feeds port input to an
 * IDPAltonikaProtocolProcessor for the format given at construction. start runs the base start and
 * then raises RTS. makeSerialListener creates the processor, so protocolProcessor stays null, and
 * both checkTimeout and sendCommand do nothing useful, until it has run. Arm and disarm commands
 * reach the processor only for the 202 format.
 */
package ru.melnonor.idp.protocol.altonika;

import jssc.SerialPortException;

import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaControlCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.serial.IDPSerialConnector;
import ru.melnonor.idp.connector.serial.IDPSerialListener;

public class IDPSerialAltonikaReceiverConnector extends IDPSerialConnector {

    private IDPProtocolProcessor protocolProcessor;
    /**
     * Fixed at construction and handed to the processor, it decides both the wire format and
     * whether any command can be sent.
     */
    private final IDPAltonikaProtocolProcessor.AltonikaProtocol curProtocol;

    public IDPSerialAltonikaReceiverConnector(IDPMessageHandler handler, int id, String name, IDPAltonikaProtocolProcessor.AltonikaProtocol proto) {
        super(handler, id, name, false);
        this.curProtocol = proto;
    }

    @Override
    public void start() throws IDPConnectorException {
        super.start();

        try {
            getSerialPort().setRTS(true);   //включаем приемо-передатчик RS485
        } catch (SerialPortException ex) {
            throw new IDPConnectorException("unable to set RTS", ex);
        }

    }

    @Override
    protected IDPSerialListener makeSerialListener() {
        protocolProcessor = new IDPAltonikaProtocolProcessor(this, this, curProtocol);
        return new IDPSerialListener(getSerialPort(), protocolProcessor);
    }

    @Override
    public void checkTimeout() {
        if (null != protocolProcessor) {
            protocolProcessor.checkTimeout();
        }
    }

    @Override
    public boolean isCommandSupported(IDPCommand command) {
        // Commands are supported only in the 202 format and only when the connector's STREAM_TYPE
        // setting is 1; any other command type is unsupported.
        if (curProtocol != IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_202) {
            return false;
        }
        
        if (command instanceof IDPAreaDisarmCommand || command instanceof IDPAreaArmCommand) {
            // 1 - ContactID
            int controlChannel = (int) getLong("STREAM_TYPE", 0L);
            if (1 == controlChannel) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean sendCommand(long imei, IDPCommand command) throws IDPConnector.UnknownCommandException {
        if (!isStarted()) {
            return false;
        }
        if (null == protocolProcessor) {
            return false;
        }
        if (curProtocol != IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_202) {
            return false;
        }
        
        // protocolProcessor is only ever assigned an IDPAltonikaProtocolProcessor in
        // makeSerialListener, so this cast holds.
        IDPAltonikaProtocolProcessor processor = (IDPAltonikaProtocolProcessor) protocolProcessor;

        if (command instanceof IDPAreaArmCommand) {
            IDPAreaControlCommand c = (IDPAreaControlCommand) command;
            // true arms the area and false disarms it; the result tells whether the command string
            // was handed to sendString.
            return processor.sendAreaControlCommand(imei, c.getAreaNum(), true);
        } else if (command instanceof IDPAreaDisarmCommand) {
            IDPAreaControlCommand c = (IDPAreaControlCommand) command;
            return processor.sendAreaControlCommand(imei, c.getAreaNum(), false);
        } else {
            throw new IDPConnector.UnknownCommandException();
        }
    }
}
