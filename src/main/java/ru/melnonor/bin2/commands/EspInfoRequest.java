/*
 * Read request with a single item, index 0xFF91, structure 0.
 */
package ru.melnonor.bin2.commands;

public class EspInfoRequest extends ReadCommandV1 {
    public EspInfoRequest(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        
        addIndexedCommand((short)0xFF91);
    }
}
