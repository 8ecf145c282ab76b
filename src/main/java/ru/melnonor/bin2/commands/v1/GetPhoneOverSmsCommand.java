/*
 * Builds a store command under code 0x000E, index 1. Its payload is the phone bytes, a zero byte,
 * the token bytes and a final zero byte.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class GetPhoneOverSmsCommand extends StoreCommandV1 {
    
    public GetPhoneOverSmsCommand(short packetNumber, byte srcAddress, byte dstAddress, String phone, String token) {
        super(packetNumber, srcAddress, dstAddress);
        // Two extra bytes leave room for the separator and the trailing zero, both left at the
        // buffer's zero fill.
        ByteBuffer commandBuffer = ByteBuffer.allocate(phone.length() + token.length() + 2);
        commandBuffer.put(phone.getBytes());
        // Skips one zero byte after the phone. For phone "123" and token "ab" the buffer holds 7
        // bytes, with the token at positions 4 and 5 and zeros at 3 and 6.
        commandBuffer.position(phone.length() + 1);
        commandBuffer.put(token.getBytes());
        addIndexedCommand((short) 0x000E, (short) 1, commandBuffer);
    }
    
}
//====================================================================================================================//
