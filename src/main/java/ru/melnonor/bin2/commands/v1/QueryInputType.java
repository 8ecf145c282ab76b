/*
 * Builds a read request under code 0x02BE with an index that the caller chooses or that defaults
 * to 0.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.ReadCommandV1;

//====================================================================================================================//

public class QueryInputType extends ReadCommandV1 {

    /**
     * Takes the index as a short and passes it unchanged, with no payload.
     */
    public QueryInputType(short packetNumber, byte srcAddress, byte dstAddress, final short number) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short) 0x02BE, number);
    }

    /**
     * Delegates with index 0, so both constructors build the same request when number is 0.
     */
    public QueryInputType(short packetNumber, byte srcAddress, byte dstAddress) {
        this(packetNumber, srcAddress, dstAddress, (short) 0);
    }

}
//====================================================================================================================//
