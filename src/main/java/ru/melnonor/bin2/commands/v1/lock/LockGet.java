/*
 * Builds a read request for index 0x5f with argument 1, using the inherited read-command framing.
 */
package ru.melnonor.bin2.commands.v1.lock;

import ru.melnonor.bin2.commands.ReadCommandV1;

public class LockGet extends ReadCommandV1 {
	public LockGet(short packetNumber, byte srcAddress, byte dstAddress) {
		super(packetNumber, srcAddress, dstAddress);
		addIndexedCommand((short)0x5f, (short)1);
	}
}
