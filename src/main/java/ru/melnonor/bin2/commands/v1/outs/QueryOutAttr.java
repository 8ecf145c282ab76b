/*
 * Builds a read request for index 0x1388, using the addIndexedCommand form that takes no argument.
 */
package ru.melnonor.bin2.commands.v1.outs;

import ru.melnonor.bin2.commands.ReadCommandV1;

public class QueryOutAttr extends ReadCommandV1 {
	public QueryOutAttr(short packetNumber, byte srcAddress, byte dstAddress) {
		super(packetNumber, srcAddress, dstAddress);
		addIndexedCommand((short)0x1388);
	}
}
