/*
 * Builds one outgoing protocol packet from a command and holds the bookkeeping around it:
 * timestamp, source and destination addresses, and the callback or completion handler the caller
 * attaches. compile() writes the preamble and version, then calls the overridable
 * compileInternal() to fill a separate body buffer, and wraps that body with a total length and a
 * CRC. Subclasses change the packet by overriding getVersion(), getCommandFunction(),
 * compileInternal() and guessPacketLen(); toString() appends customToString().
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.glassfish.grizzly.CompletionHandler;

import ru.melnonor.bin2.protocol.Protocol;

public class BaseCommand {
    private final short packetNumber;
    private long ts;
    protected byte srcAddress;
    protected byte dstAddress;
    
    private CommandCallback callback;
    private CompletionHandler<Object> completionHandler;

    public BaseCommand(short packetNumber) {
        this.packetNumber = packetNumber;

    }

    public byte getVersion(){
        return 0;
    }

    public byte getCommandFunction() {
        return 0;
    }

    public short getPacketNumber() {
        return packetNumber;
    }

    protected void putPacketNumber(ByteBuffer buf) {
        buf.putShort(getPacketNumber());
    }

    protected void putCommandFunction(ByteBuffer buf) {
        buf.put(getCommandFunction());
    }

    protected void compileInternal(ByteBuffer buf) {

    }

    /**
     * Default estimate for commands that give none; CommandV1 replaces it with the sum of its
     * items' sizes.
     */
    protected int guessPacketLen() {
        return 16384;
    }
    
    public ByteBuffer compile() {
        // spare room beyond the estimated command size
        int maxPacketLen = guessPacketLen() + 2048;
        
        ByteBuffer bb = ByteBuffer.allocate(maxPacketLen);
        bb.order(ByteOrder.LITTLE_ENDIAN);        
        
        bb.put(Protocol.PREAMBLE);
        bb.put(getVersion());
        
        // The body buffer is smaller than the packet buffer by the header length and the CRC, so
        // the copied body plus the header and CRC fits in bb.
        ByteBuffer cmd = ByteBuffer.allocate(maxPacketLen - Protocol.PACKET_HEADER_LEN - 2);
        cmd.order(ByteOrder.LITTLE_ENDIAN);
        compileInternal(cmd);
        
        // the length field and the CRC take two bytes each
        bb.putShort((short)(cmd.position() + bb.position() + 2 + 2));
        // Flip so that bb.put(cmd) copies exactly the bytes written, not the unused tail.
        cmd.flip();
        
        bb.put(cmd);
        
        // The CRC covers every byte written so far, from the preamble through the body, and is
        // appended after them.
        int crc = Protocol.calcCRC(bb.array(), bb.position());
        bb.putShort((short)crc);
        
        // Flipped so the caller reads the packet from byte 0 up to its real end.
        bb.flip();
        
        return bb;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Stamps the current time only once; a timestamp already set, by setTs or an earlier call, is
     * kept.
     */
    public void fixTs() {
        if (ts == 0L) {
            ts = System.currentTimeMillis();
        }
    }

    public byte getSrcAddress() {
        return srcAddress;
    }

    public byte getDstAddress() {
        return dstAddress;
    }
    
    protected String customToString() {
        return "";
    }

    public CommandCallback getCallback() {
        return callback;
    }

    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    public CompletionHandler<Object> getCompletionHandler() {
        return completionHandler;
    }

    public void setCompletionHandler(CompletionHandler<Object> completionHandler) {
        this.completionHandler = completionHandler;
    }
    
    @Override
    public String toString() {
        // Masks print the signed byte and short fields as unsigned numbers.
        return "[" + getClass().getName() + "@" + hashCode() + ": v:" + getVersion() + ", f: " + (getCommandFunction() & 0xff) + 
                ", src:" + (getSrcAddress() & 0xff) + ", dst:" + (getDstAddress() & 0xff) + ", pn:" + (getPacketNumber() & 0xffff) +  customToString() + "]";
    }    
}
