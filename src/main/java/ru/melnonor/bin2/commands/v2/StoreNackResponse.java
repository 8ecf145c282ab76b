/*
 * Negative counterpart of the code-4 acknowledgement: its function code -124 is 4 with the high
 * bit set (0x84).
 */
package ru.melnonor.bin2.commands.v2;

import ru.melnonor.bin2.commands.CommandV2;

public class StoreNackResponse extends CommandV2 {
	public StoreNackResponse(short packetNumber, byte srcAddress, byte dstAddress) {
		super(packetNumber, srcAddress, dstAddress);
	}
	@Override
	public byte getCommandFunction() {
		return -124;
	}
}
