/*
 * Version-1 command with function 0x03 whose items each carry a data payload. Subclasses add the
 * payloads in their constructors, and appendCommand merges the first item of another store command
 * into this one.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.protocol.PacketDescriptor;

public class StoreCommandV1 extends CommandV1 {
    private PacketDescriptor descriptor = null;

    public StoreCommandV1(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
    }
    
    public StoreCommandV1(short packetNumber, byte srcAddress, byte dstAddress, PacketDescriptor pdesc) {
        super(packetNumber, srcAddress, dstAddress);
        descriptor = pdesc;
    }
    
    /**
     * Final, so subclass constructors can call it without an override changing how items are
     * added.
     */
    public final void addIndexedCommand(short commandIndex, short structureNumber, ByteBuffer data) {
        indexedCommands.add(new IndexedCommandData(commandIndex, structureNumber, data));
    }
    
    public void appendCommand(StoreCommandV1 cmd) {
        // The cast expects the first item to carry data, and the payload buffer is shared with
        // cmd, not copied.
        IndexedCommandData icd = (IndexedCommandData)cmd.getIndexedCommands().get(0);
        addIndexedCommand(icd.getCommandIndex(), icd.getStructureNumber(), icd.getData());        
    }

    @Override
    public byte getCommandFunction() {
        return 0x03;
    }
}
