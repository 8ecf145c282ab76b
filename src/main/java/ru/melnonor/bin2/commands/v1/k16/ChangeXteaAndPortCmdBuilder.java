/*
 * Assembles one store command out of indexed entries. Each add method builds a small payload,
 * appends it to this same command and returns the builder, so calls can be chained. Entries are
 * added in call order, so a chain that ends with addRebootCmd adds the reboot entry last.
 */
package ru.melnonor.bin2.commands.v1.k16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import ru.melnonor.bin2.commands.StoreCommandV1;
import ru.melnonor.bin2.protocol.Utils;

public class ChangeXteaAndPortCmdBuilder extends StoreCommandV1 {
    public ChangeXteaAndPortCmdBuilder(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
    }

    /**
     * The key buffer is fixed at 16 bytes: a shorter decoded key leaves the remaining bytes zero,
     * and a longer one makes put throw BufferOverflowException.
     */
    public ChangeXteaAndPortCmdBuilder addMgChComBin3Cmd(String xteaKey) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        byte[] key = Utils.hexToBytes(xteaKey);
        bb.put(key);
        bb.rewind();
        this.addIndexedCommand((short) 10301, (short) 1, bb);
        return this;
    }

    public ChangeXteaAndPortCmdBuilder addChComLinkCmd(byte num, String srv, short port,
                                                             String pass, byte channel, byte trials) {
        // Same layout and sizing as ChComLinkCommand. For example, srv "abc" with pass "pw" gives
        // 1+4+2+3+1+1 = 12 bytes.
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

        return this;
    }

    public ChangeXteaAndPortCmdBuilder addChComUpdate() {
        // The payload is the single byte 1 at index 1. rewind leaves the limit at 1, so exactly
        // that byte is handed over.
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0x1);

        bb.rewind();
        this.addIndexedCommand((short) 615, (short) 1, bb);
        return this;
    }

    public ChangeXteaAndPortCmdBuilder addRebootCmd() {
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0x1);

        bb.rewind();
        this.addIndexedCommand((short) 0xFFF1, (short) 1, bb);
        return this;
    }

    /**
     * Placeholder record with the same seven bytes as in ChComLinkCommand, written under each slot
     * index passed in.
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
        this.addIndexedCommand((short) 604, (short) index, bb);
    }
}
