/*
 * Version-1 command whose body lists indexed items. The constructor stores the addresses and
 * starts with an empty list, which subclasses or callers fill through getIndexedCommands(). When
 * compile() runs, compileInternal() writes the addresses, packet number, function, item count and
 * each item, and guessPacketLen() sizes the buffer from the same items.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CommandV1 extends BaseCommand {
    protected List<IndexedCommand>                indexedCommands;

    public CommandV1(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber);
        
        indexedCommands = new ArrayList<>();
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
    }

    public List<IndexedCommand> getIndexedCommands() {
        return indexedCommands;
    }

    @Override
    public byte getVersion() {
        return 1;
    }

    protected boolean compileCommandList() {
        return true;
    }
    
    /**
     * Order is source, destination, packet number, function, then the optional count and items;
     * subclasses switch the list off through compileCommandList().
     */
    @Override
    protected void compileInternal(ByteBuffer buf) {
        buf.put(srcAddress);
        buf.put(dstAddress);
        putPacketNumber(buf);
        putCommandFunction(buf);
        
        if (compileCommandList()) {
            // The count is cast to a byte, so only its low 8 bits are written; 256 items would be
            // written as 0.
            buf.put((byte)indexedCommands.size());
            for (IndexedCommand c: indexedCommands) {
                c.compile(buf);
            }
        }
    }
    
    @Override
    protected int guessPacketLen() {
        int size = 0;
        
        for (IndexedCommand c: indexedCommands) {
            size += c.guessSize();
        }
        
        return size;
    }    
    
    @Override
    protected String customToString(){
        String r = "";
        for (IndexedCommand c: indexedCommands) {
            if (r.length() > 0) {
                r += ", ";
            }
            
            r += c.toString();
        }
        
        return " c:[" + r + "] ";
    }
}
