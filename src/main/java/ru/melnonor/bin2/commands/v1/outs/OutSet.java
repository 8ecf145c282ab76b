/*
 * Builds a store request for index 0x138b, addressed by output number, carrying one payload byte:
 * 1 to set, 0 to clear.
 */
package ru.melnonor.bin2.commands.v1.outs;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

public class OutSet extends StoreCommandV1 {
	public OutSet(short packetNumber, byte srcAddress, byte dstAddress, int outNum, boolean set) {
		super(packetNumber, srcAddress, dstAddress);
		
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put((byte)(set ? 0x1 : 0x0));
		addIndexedCommand((short)0x138b, (short)outNum, buffer);
	}
}
