/*
 * Carries the time zone a date-time sync should use; a null zone is replaced by the JVM default at
 * construction time.
 */
package ru.melnonor.idp.commands;

import java.util.Optional;
import java.util.TimeZone;

public class IDPDateTimeSyncCommand extends IDPCommand {
    private final TimeZone syncTz;

    public IDPDateTimeSyncCommand(IDPCommandCallback callback, TimeZone syncTz) {
        super(callback);
        this.syncTz = Optional.ofNullable(syncTz).orElse(TimeZone.getDefault());
    }

    public TimeZone getSyncTz() {
        return syncTz;
    }
}
