/*
 * Version-1 command with function 0x01 whose items carry an index and structure number without
 * data. Subclasses add their items in the constructor, and appendCommand merges another read
 * request into this one.
 */
package ru.melnonor.bin2.commands;

public class ReadCommandV1 extends CommandV1 {

    public ReadCommandV1(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
    }
    
    public void addIndexedCommand(short commandIndex, short structureNumber) {
        indexedCommands.add(new IndexedCommand(commandIndex, structureNumber));
    }

    public void addIndexedCommand(short commandIndex) {
        indexedCommands.add(new IndexedCommand(commandIndex, (short)0));
    }
    
    /**
     * Copies only the first item of cmd; an empty list there throws IndexOutOfBoundsException.
     */
    public void appendCommand(ReadCommandV1 cmd) {
        IndexedCommand icd = cmd.getIndexedCommands().get(0);
        addIndexedCommand(icd.getCommandIndex(), icd.getStructureNumber());        
    }

    @Override
    public byte getCommandFunction() {
        return 0x01;
    }
}
