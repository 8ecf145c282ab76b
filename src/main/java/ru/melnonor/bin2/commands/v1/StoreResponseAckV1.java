/*
 * Response type that carries only the packet number and addresses of its base class and reports
 * command function code 4.
 */
package ru.melnonor.bin2.commands.v1;

import ru.melnonor.bin2.commands.CommandResponseV1;

public class StoreResponseAckV1 extends CommandResponseV1 {

    public StoreResponseAckV1(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
    }

    @Override
    public byte getCommandFunction() {
        return 4;
    }
}
