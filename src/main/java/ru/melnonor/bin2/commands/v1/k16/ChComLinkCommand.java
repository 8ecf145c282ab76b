/*
 * Builds a store command that writes one link record into slot 1 of entry 604 and fills slots 2 to
 * 8 with fixed placeholder records. Slot 1 holds num, srv NUL-terminated, port little-endian, pass
 * NUL-terminated, channel and trials.
 */
package ru.melnonor.bin2.commands.v1.k16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import ru.melnonor.bin2.commands.StoreCommandV1;

public class ChComLinkCommand extends StoreCommandV1 {
    public ChComLinkCommand(short packetNumber, byte srcAddress, byte dstAddress, byte num, String srv, short port,
                            String pass, byte channel, byte trials) {
        super(packetNumber, srcAddress, dstAddress);
        int size = 1
                + srv.length() + 1
                + 2
                + Optional.ofNullable(pass).orElse("").length() + 1
                + 1
                + 1;
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(num);
        bb.put(srv.getBytes());
        bb.put((byte) 0x0);
        bb.putShort(port);
        if ((pass == null) || (pass.isEmpty())) {
            bb.put((byte) 0x0);
        } else {
            bb.put(pass.getBytes());
            bb.put((byte) 0x0);
        }
        bb.put(channel);
        bb.put(trials);
        bb.rewind();
        this.addIndexedCommand((short) 604, (short) 1, bb);

        for (int i = 2; i <= 8; i++) {
            addEmptyStructure(i);
        }
    }

    /**
     * The seven bytes match slot 1's layout with an empty server and password: num 1, port 0,
     * channel 0, trials 1.
     */
    private void addEmptyStructure(int index) {
        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.put((byte) 1);
        bb.put((byte) 0);
        bb.putShort((short) 0);
        bb.put((byte) 0);
        bb.put((byte) 0);
        bb.put((byte) 1);
        bb.rewind();
        this.addIndexedCommand((short) 604, (short)(index), bb);
    }
}
