/*
 * Wraps exactly one 128-byte firmware block in a store command under code 0xFFFA, indexed by the
 * given block number plus one. Any other buffer capacity throws.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.commands.StoreCommandV1;

//====================================================================================================================//

public class BootSerCommand extends StoreCommandV1 {
    /**
     * Fixed block length of 0x80, which is 128 bytes.
     */
    private static final int BLOCK_SIZE = 0x80;

    public BootSerCommand(short packetNumber, byte srcAddress, byte dstAddress, int firstBlockNumber, ByteBuffer firmwareBlocks) throws Exception {
        super(packetNumber, srcAddress, dstAddress);
        int blocksCount = firmwareBlocks.capacity() / BLOCK_SIZE;
        // The capacity must be a multiple of 128 with a quotient of exactly one, so only a
        // capacity of 128 passes. A capacity of 256 gives two blocks and throws.
        if ((firmwareBlocks.capacity() % BLOCK_SIZE != 0) || blocksCount < 1 || blocksCount > 1) {
            throw new Exception("Invalid size of firmware block №" + firstBlockNumber + ", size " + firmwareBlocks.capacity());
        }
        firmwareBlocks.position(0);
        for (int i = 0; i < blocksCount; i++) {
            // The index is one above the given number, so firstBlockNumber 0 is sent as index 1.
            int curBlockNum = firstBlockNumber + i + 1;
            byte[] bytes = new byte[BLOCK_SIZE];
            firmwareBlocks.get(bytes);
            ByteBuffer cmdBuf = ByteBuffer.allocate(BLOCK_SIZE);
            cmdBuf.put(bytes);
            addIndexedCommand((short) 0xFFFA, (short) curBlockNum, cmdBuf);
        }
        // Leaves the source buffer's position at 0 again, as it was before the block was read.
        firmwareBlocks.position(0);
    }
}
//====================================================================================================================//
