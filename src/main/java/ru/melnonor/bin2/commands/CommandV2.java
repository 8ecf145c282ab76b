/*
 * Version-2 command whose body holds only the two addresses, the packet number and the function
 * byte, with no item list.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;

public class CommandV2 extends BaseCommand {

    public CommandV2(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber);
        
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
    }
    
    @Override
    public byte getVersion(){
        return 2;
    }
    
    @Override
    protected void compileInternal(ByteBuffer buf) {
        buf.put(srcAddress);
        buf.put(dstAddress);
        putPacketNumber(buf);
        putCommandFunction(buf);
    }
}
