/*
 * Builds a read request for index 0x1392 with argument 0, framed by the inherited read-command
 * base.
 */
package ru.melnonor.bin2.commands.v1.temperature;

import ru.melnonor.bin2.commands.ReadCommandV1;

public class TemperatureGet extends ReadCommandV1 {
	public TemperatureGet(short packetNumber, byte srcAddress, byte dstAddress) {
		super(packetNumber, srcAddress, dstAddress);
		addIndexedCommand((short)0x1392, (short)0x0);
	}

}
