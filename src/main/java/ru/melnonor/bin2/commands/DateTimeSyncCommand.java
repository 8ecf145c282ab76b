/*
 * Version-1 command with function 3 that carries one data item, index 0x46, holding the date and
 * time as formatted by Protocol for the chosen time zone.
 */
package ru.melnonor.bin2.commands;

import java.util.Optional;
import java.util.TimeZone;

import ru.melnonor.bin2.protocol.Protocol;

public class DateTimeSyncCommand extends CommandV1 {

    public DateTimeSyncCommand(short packetNumber, byte srcAddress, byte dstAddress, TimeZone syncTz) {
        super(packetNumber, srcAddress, dstAddress);
        
        // A null time zone falls back to the JVM default zone.
        indexedCommands.add(new IndexedCommandData((short)0x46, (short)0, 
                Protocol.formatDateTimeForSync(1, Optional.ofNullable(syncTz).orElse(TimeZone.getDefault()))));
    }

    @Override
    public byte getCommandFunction() {
        return 3;
    }
}
