/*
 * Builds a read request under code 0x02D0 whose index is the value argument, with no payload.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class DeviceQueryVrOutCommand extends ReadCommandV1 {

    public DeviceQueryVrOutCommand(short packetNumber, byte srcAddress, byte dstAddress, int value) {
        super(packetNumber, srcAddress, dstAddress);
        // value is cast to short, which keeps its low 16 bits, so 65537 is sent as index 1.
        addIndexedCommand((short) 0x02D0, (short) value);
    }
}
//====================================================================================================================//
