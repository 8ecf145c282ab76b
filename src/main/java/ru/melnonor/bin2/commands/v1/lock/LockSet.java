/*
 * Builds a store request for index 0x5f, argument 1, whose payload is a lock flag byte (0x00
 * locked, 0xff unlocked) then an optional UTF-8 message with a zero terminator.
 */
package ru.melnonor.bin2.commands.v1.lock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.commands.StoreCommandV1;

public class LockSet extends StoreCommandV1 {
	public LockSet(short packetNumber, byte srcAddress, byte dstAddress, boolean locked, String message) {
		super(packetNumber, srcAddress, dstAddress);
		
		byte[] bytes = null;
		// The payload is only the flag and the terminator when the message is absent or cannot be
		// encoded.
		int len = 2;
		if (null != message && !message.isEmpty()) {
			try {
			bytes = message.getBytes("UTF-8");
			// For example, 10 message bytes give len 12; 63 or more bytes are cut to 63, which
			// fills all 64 bytes and leaves no terminator.
			if (bytes.length >= 63) {
				bytes = Arrays.copyOf(bytes, 63);
				len = 64;
			} else {
				len = 2 + bytes.length;
			}
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "can not transmit message: "+message, e);
			}
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte)(locked ? 0x00 : 0xff));
		if (null != bytes) {
			buffer.put(bytes);
		}
		if (null == bytes || bytes.length < 63) {
			buffer.put((byte)0); // нулевой байт в конце
		}
		addIndexedCommand((short)0x5f, (short)1, buffer);
	}
}
