/*
 * Builds a read request carrying only code 0x0079, one above the 0x0078 used by DeviceInfoRequest,
 * with no index or payload.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class DeviceInfo1Request extends ReadCommandV1 {

    /**
     * The packet number and both addresses go unchanged to ReadCommandV1 before the code is added.
     */
    public DeviceInfo1Request(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short) 0x0079);
    }

}
//====================================================================================================================//
