/*
 * Builds a read request for index 0x138a, with the output number narrowed to a short as its
 * argument.
 */
package ru.melnonor.bin2.commands.v1.outs;

import ru.melnonor.bin2.commands.ReadCommandV1;

public class OutGet extends ReadCommandV1 {
	public OutGet(short packetNumber, byte srcAddress, byte dstAddress, int outNum) {
		super(packetNumber, srcAddress, dstAddress);
		addIndexedCommand((short)0x138a, (short)outNum);
	}
}
