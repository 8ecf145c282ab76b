/*
 * Builds a read request carrying only code 0x0078, one below the 0x0079 used by
 * DeviceInfo1Request, with no index or payload.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class DeviceInfoRequest extends ReadCommandV1 {

    /**
     * The packet number and both addresses go unchanged to ReadCommandV1 before the code is added.
     */
    public DeviceInfoRequest(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short) 0x0078);
    }

}
//====================================================================================================================//
