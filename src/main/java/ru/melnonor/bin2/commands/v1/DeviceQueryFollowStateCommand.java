/*
 * Builds a read request carrying only code 0x05B2, the same code that DeviceFollowCommand uses to
 * store a one-byte state.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class DeviceQueryFollowStateCommand extends ReadCommandV1 {

    /**
     * The packet number and both addresses go unchanged to ReadCommandV1 before the code is added.
     */
    public DeviceQueryFollowStateCommand(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short) 0x05B2);
    }

}
//====================================================================================================================//
