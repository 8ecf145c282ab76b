/*
 * A successful read reply with function code 2, which passes index, structure count and payload
 * unchanged to ReadResponseV2 for serialization.
 */
package ru.melnonor.bin2.commands.v2;

import java.nio.ByteBuffer;

public class ReadAckResponse extends ReadResponseV2 {

	public ReadAckResponse(short packetNumber, byte srcAddress, byte dstAddress, 
			short commandIndex, short structureCount, ByteBuffer data) {
		super(packetNumber, srcAddress, dstAddress, commandIndex, structureCount, data);
	}

	@Override
	public byte getCommandFunction() {
		return 2;
	} 
}
