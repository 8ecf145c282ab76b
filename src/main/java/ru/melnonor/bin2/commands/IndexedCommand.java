/*
 * One item of a version-1 command's list: a command index and a structure number. compile() writes
 * both as shorts in the target buffer's byte order, and guessSize() reports the 4 bytes this
 * takes, which CommandV1 sums to size its packet.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;

public class IndexedCommand {

    private short commandIndex = 0;
    private short structureNumber = 0;

    public IndexedCommand(short commandIndex, short structureNumber) {
        this.commandIndex = commandIndex;
        this.structureNumber = structureNumber;
    }

    public void compile(ByteBuffer buf) {
        buf.putShort(commandIndex);
        buf.putShort(structureNumber);
    }

    public int guessSize() {
        return 4;
    }

    public short getCommandIndex() {
        return commandIndex;
    }

    public short getStructureNumber() {
        return structureNumber;
    }
    
    @Override
    public String toString() {
        return "(ci:" + getCommandIndex() + ", s:" + getStructureNumber() + ")";
    }
}
