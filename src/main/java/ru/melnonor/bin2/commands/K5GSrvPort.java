/*
 * Store command with one or two server-port items at index 0xDB1: an optional reserve port as
 * structure 1 and a required main port as structure 2, in that order.
 */
package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class K5GSrvPort extends StoreCommandV1 {
    public K5GSrvPort(short packetNumber, byte srcAddress, byte dstAddress, String reservePort, String mainPort) {
        super(packetNumber, srcAddress, dstAddress);

        if (null != reservePort) {
            addPortCommand(reservePort, (short)1);
        }

        if (null == mainPort) {
            // Checked after the reserve item is added, but the exception means no command object
            // reaches the caller.
            throw new IllegalArgumentException("Main port cannot be null");
        }

        addPortCommand(mainPort, (short)2);
    }
    
    /**
     * Layout is a length byte, the string bytes and a closing zero; e.g. "8080" gives 6 bytes: 4,
     * '8','0','8','0', 0. The size uses the character count, so it matches only when each
     * character encodes to one byte.
     */
    private void addPortCommand(String port, short structure) {
        ByteBuffer buf = ByteBuffer.allocate(port.length() + 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte)port.length());
        buf.put(port.getBytes());
        buf.put((byte)0);
        
        buf.rewind();
        
        addIndexedCommand((short)0xDB1, structure, buf);                    
    }
}
