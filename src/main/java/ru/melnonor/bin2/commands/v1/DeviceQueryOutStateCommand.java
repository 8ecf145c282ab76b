/*
 * Builds a read request under code 0x02D2 whose index is the pos argument, with no payload.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class DeviceQueryOutStateCommand extends ReadCommandV1 {

    public DeviceQueryOutStateCommand(short packetNumber, byte srcAddress, byte dstAddress, int pos) {
        super(packetNumber, srcAddress, dstAddress);
        // pos is cast to short, which keeps its low 16 bits, so values above 32767 wrap to
        // negative shorts.
        addIndexedCommand((short) 0x02D2, (short) pos);
    }

}
//====================================================================================================================//
