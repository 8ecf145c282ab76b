/*
 * A read reply that writes a short command index, a short structure count and an optional data
 * buffer after the base CommandV2 body. guessPacketLen and compileInternal both rewind data to
 * position 0, so the whole buffer up to its limit is counted and sent whatever it has read before.
 */
package ru.melnonor.bin2.commands.v2;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.CommandV2;

public class ReadResponseV2 extends CommandV2 {
	protected short commandIndex;
	protected short structureCount;
	protected ByteBuffer data;
	
	public ReadResponseV2(short packetNumber, byte srcAddress, byte dstAddress, 
				short cmdIndex, short structCount, ByteBuffer data) {
		super(packetNumber, srcAddress, dstAddress);
		this.commandIndex = cmdIndex;
		this.structureCount = structCount;
		this.data = data;
	}
	
	public ByteBuffer getData() {
		return data;
	}


	public void setData(ByteBuffer data) {
		this.data = data;
	}

	@Override
	protected int guessPacketLen() {
		if (null == data) {
			return (11 + 6);
		}
		data.position(0);
		return (11 + 6 + data.remaining());
	}


	@Override
	protected void compileInternal(ByteBuffer buffer) {
		super.compileInternal(buffer);
		buffer.putShort(commandIndex);
		buffer.putShort(structureCount);
		if (null != data) {
			// put(data) moves data to its limit; without this rewind a second compile would copy
			// nothing.
			data.position(0);
			buffer.put(data);
		}
	}
}
