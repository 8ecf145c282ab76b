/*
 * Protocol-1 read response carrying a list of indexed command blocks, which
 * CommandTemplates.parseCommands decodes into named fields.
 */
package ru.melnonor.bin2.responses;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.melnonor.bin2.commands.IndexedCommandData;
import ru.melnonor.bin2.protocol.PacketDescriptor;

public class ReadResponseV1 extends ResponseV1 {

    protected List<IndexedCommandData> indexedCommands = new ArrayList<>();

    public ReadResponseV1(PacketDescriptor descriptor, short packetNumber, byte function) {
        super(descriptor, packetNumber, function);
    }

    /**
     * Returns the live list, so callers and addIndexedCommand share the same entries.
     */
    public List<IndexedCommandData> getIndexedCommands() {
        return indexedCommands;
    }
    
    public void addIndexedCommand(short commandIndex, short structureNumber, ByteBuffer data) {
        indexedCommands.add(new IndexedCommandData(commandIndex, structureNumber, data));
    }

    @Override
    protected String customToString() {
        String r = "";
        for (IndexedCommandData c : indexedCommands) {
            if (r.length() > 0) {
                r += ", ";
            }
            r += c.toString();
        }
        // Entries are comma-joined inside c:[...]; with no entries the result is " c:[] ".
        return " c:[" + r + "] ";
    }
}
