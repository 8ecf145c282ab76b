package ru.melnonor.bin2.commands;

import java.nio.ByteBuffer;

import ru.melnonor.bin2.protocol.Utils;

/**
 * Raw bytes given by the user as a hex string, sent to the device exactly as given: no frame, no
 * CRC.
 */
public class ArbitraryCommand extends BaseCommand {
    private final String data;

    public ArbitraryCommand(String data) {
        super((short) 0);
        this.data = data;
    }

    @Override
    public ByteBuffer compile() {
        return ByteBuffer.wrap(Utils.hexToBytes(data));
    }

    @Override
    protected String customToString() {
        return ", data: " + data;
    }
}
