/*
 * Negative counterpart of the code-6 acknowledgement: its function code -122 is 6 with the high
 * bit set (0x86).
 */
package ru.melnonor.bin2.commands.v2;

import ru.melnonor.bin2.commands.CommandV2;

public class CompStoreNackResponse extends CommandV2 {
	public CompStoreNackResponse(short packetNumber, byte srcAddress, byte dstAddress) {
		super(packetNumber, srcAddress, dstAddress);
	}
	@Override
	public byte getCommandFunction() {
		return -122;
	}
}
