/*
 * List item that adds a data payload to the index and structure number. compile() writes the
 * payload length as a short followed by the payload bytes, or only a zero length when the payload
 * is null; guessSize() counts the same bytes.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;

public class IndexedCommandData extends IndexedCommand{
    private ByteBuffer data = null;

    public IndexedCommandData(short commandIndex, short structureNumber, ByteBuffer data) {
        super(commandIndex, structureNumber);
        this.data = data;
    }

    public ByteBuffer getData() {
        return data;
    }

    @Override
    public void compile(ByteBuffer buf) {
        super.compile(buf);
        
        if (null == data) {
            buf.putShort((short)0);
        } else {
            // Resetting to 0 makes each compile write the full payload, because the put below
            // moves the payload's position to its limit.
            data.position(0);

            // The length is cast to a short, so it fits only payloads of up to 32767 bytes without
            // turning negative.
            buf.putShort((short)data.remaining());
            buf.put(data);
        }
    }

    @Override
    public int guessSize() {
        if (null == data) {
            return super.guessSize() + 2;
        }
        
        // Uses limit rather than remaining because compile always writes from position 0.
        return super.guessSize() + data.limit() + 2;
    }
        
    @Override
    public String toString() {
        return "(ci:" + getCommandIndex() + ", s:" + getStructureNumber() + ", d:" + (null == data ? "null" : data.remaining()) + ")";
    }
}
