/*
 * Builds a read request under code 0x07D3 with an index that the caller chooses or that defaults
 * to 0.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class QuerySttPartitions extends ReadCommandV1 {

    /**
     * Takes the index as a short and passes it unchanged, with no payload.
     */
    public QuerySttPartitions(short packetNumber, byte srcAddress, byte dstAddress, final short number) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short) 0x07D3, number);
    }

    /**
     * Delegates with index 0, so both constructors build the same request when number is 0.
     */
    public QuerySttPartitions(short packetNumber, byte srcAddress, byte dstAddress) {
        this(packetNumber, srcAddress, dstAddress, (short) 0);
    }

}
//====================================================================================================================//
