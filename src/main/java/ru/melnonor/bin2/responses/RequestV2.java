/*
 * Protocol-2 request header that extends the protocol-1 response type with a command index and a
 * structure count, both zero until set; the read and store requests build on it.
 */
package ru.melnonor.bin2.responses;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class RequestV2 extends ResponseV1 {

    private short commandIndex = 0;
    private short structureCount = 0;

    public RequestV2(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

    public short getCommandIndex() {
        return commandIndex;
    }

    public void setCommandIndex(short commandIndex) {
        this.commandIndex = commandIndex;
    }

    public short getStructureCount() {
        return structureCount;
    }

    public void setStructureCount(short structureCount) {
        this.structureCount = structureCount;
    }

}
