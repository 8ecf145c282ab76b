/*
 * Adds error details (code, command index, structure number, parameter) to a protocol-1 response;
 * all start at zero and are filled through setters after construction.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class ErrorResponseV1 extends ResponseV1 {

    private byte errorCode = 0;
    private int commandIndex = 0;
    private int structureNumber = 0;
    private byte parameter = 0;

    public ErrorResponseV1(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(byte errorCode) {
        this.errorCode = errorCode;
    }

    public int getCommandIndex() {
        return commandIndex;
    }

    public void setCommandIndex(int commandIndex) {
        this.commandIndex = commandIndex;
    }

    public int getStructureNumber() {
        return structureNumber;
    }

    public void setStructureNumber(int structureNumber) {
        this.structureNumber = structureNumber;
    }

    public byte getParameter() {
        return parameter;
    }

    public void setParameter(byte parameter) {
        this.parameter = parameter;
    }

    @Override
    protected String customToString() {
        // Only the error code is added to the printed form, and as a signed byte, so a code of
        // 0x80 prints as -128, unlike the masked header fields.
        return super.customToString() + ", err: " + getErrorCode();
    }
}
