/*
 * Builds a read request under code 0x02C2 with the caller's number as index, next to the other
 * input queries at 0x02BE to 0x02C2.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class QueryPulseInput extends ReadCommandV1 {

    public QueryPulseInput(short packetNumber, byte srcAddress, byte dstAddress, final short number) {
        super(packetNumber, srcAddress, dstAddress);
        // The short number is passed as the index as it is, with no payload.
        addIndexedCommand((short) 0x02C2, number);
    }

}
//====================================================================================================================//
