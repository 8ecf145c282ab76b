/*
 * A read reply for index 1457 that sends function code 2, with a payload produced by
 * Protocol.formatDateTimeForSync for the requested structure count and time zone.
 */
package ru.melnonor.bin2.commands.v2;

import java.util.TimeZone;

import ru.melnonor.bin2.protocol.Protocol;

public class DateTimeResponse extends ReadResponseV2 {

	public DateTimeResponse(short packetNumber, byte srcAddress, byte dstAddress, 
			short structureCount, TimeZone syncTz) {
		
		super(packetNumber, srcAddress, dstAddress,
				(short)1457,
				structureCount, Protocol.formatDateTimeForSync(structureCount, syncTz));
	}

	@Override
	public byte getCommandFunction() {
		return 2;
	} 
}
