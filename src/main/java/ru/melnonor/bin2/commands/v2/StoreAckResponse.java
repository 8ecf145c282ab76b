/*
 * A reply that adds nothing to the base CommandV2 frame except its command function code, 4.
 */
package ru.melnonor.bin2.commands.v2;

import ru.melnonor.bin2.commands.CommandV2;

public class StoreAckResponse extends CommandV2 {
	public StoreAckResponse(short packetNumber, byte srcAddress, byte dstAddress) {
		super(packetNumber, srcAddress, dstAddress);
	}
	@Override
	public byte getCommandFunction() {
		return 4;
	}
}
