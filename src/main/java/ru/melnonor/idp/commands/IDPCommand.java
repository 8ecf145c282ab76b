/*
 * Base of every command: gives each instance a random UUID id and an optional callback. It
 * forwards latch handling to the callback only when that callback is an IDPSyncCommandCallback,
 * and treats any other callback, or none, as already finished.
 */
package ru.melnonor.idp.commands;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class IDPCommand {
    private final String id = UUID.randomUUID().toString();
    private final IDPCommandCallback callback;

    public IDPCommand() {
        this.callback = null;
    }

    public IDPCommand(IDPCommandCallback callback) {
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public IDPCommandCallback getCallback() {
        return callback;
    }

    public void setDoneLatchAndStart(CountDownLatch doneLatch) {
        if (isSyncCallback()) {
            ((IDPSyncCommandCallback) callback).setDoneLatchAndStart(doneLatch);
        }
    }

    /**
     * Returns true at once when there is no synchronous callback, so callers only really wait on
     * synchronous ones.
     */
    public boolean awaitSeconds(Long awaitSeconds) {
        if (isSyncCallback()) {
            return ((IDPSyncCommandCallback) callback).awaitSeconds(awaitSeconds);
        }
        return true;
    }

    public boolean isSucceeded() {
        // True with no callback and false with an asynchronous one; with a synchronous one, true
        // only after it has completed.
        return callback == null || callback instanceof IDPSyncCommandCallback && ((IDPSyncCommandCallback) callback).isSucceeded();
    }

    public void releaseStart() {
        if (isSyncCallback()) {
            ((IDPSyncCommandCallback) callback).releaseStart();
        }
    }

    private boolean isSyncCallback() {
        return callback != null && callback instanceof IDPSyncCommandCallback;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{id='" + id + '\'' +
                '}';
    }
}
