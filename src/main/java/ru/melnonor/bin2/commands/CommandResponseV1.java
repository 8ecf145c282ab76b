/*
 * Version-1 command whose body ends after the function byte, with no item count and no item list.
 */
package ru.melnonor.bin2.commands;

public class CommandResponseV1 extends CommandV1 {

    public CommandResponseV1(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
    }

    @Override
    protected boolean compileCommandList() {
        return false;
    }
}
