/*
 * Read request with a single item, index 0xFFDD, structure 0.
 */
package ru.melnonor.bin2.commands;

public class GetNetRequest extends ReadCommandV1 {

    public GetNetRequest(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        addIndexedCommand((short)0xFFDD);
    }
}
