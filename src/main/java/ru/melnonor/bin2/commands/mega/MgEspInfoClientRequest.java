/*
 * Builds a read request carrying only code 0x29E2, added through the single-argument
 * addIndexedCommand of ReadCommandV1 with no index or payload.
 */
package ru.melnonor.bin2.commands.mega;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class MgEspInfoClientRequest extends ReadCommandV1 {

    /**
     * The packet number and both addresses go unchanged to ReadCommandV1 before the code is added.
     */
    public MgEspInfoClientRequest(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short) 0x29E2);
    }

}

//====================================================================================================================//
