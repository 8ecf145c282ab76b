/*
 * A failed read reply: function code -126 (2 with the high bit set, 0x82), zero structures and no
 * payload.
 */
package ru.melnonor.bin2.commands.v2;

public class ReadNackResponse extends ReadResponseV2 {

	public ReadNackResponse(short packetNumber, byte srcAddress, byte dstAddress, 
			short commandIndex) {
		super(packetNumber, srcAddress, dstAddress, commandIndex, (short)0, null);
	}

	@Override
	public byte getCommandFunction() {
		return (byte)-126;
	} 
}
