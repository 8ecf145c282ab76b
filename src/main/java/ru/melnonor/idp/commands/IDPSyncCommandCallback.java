/*
 * Lets a thread wait for an asynchronous command. Subclasses supply doComplete and doError; each
 * callback first blocks until releaseStart or setDoneLatchAndStart has run, then runs its handler
 * under a lock and counts down the waiter's latch. The first successful completion sets success
 * and drains the latch, and later callbacks are then skipped.
 */
package ru.melnonor.idp.commands;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class IDPSyncCommandCallback extends IDPCommandCallback {

    private CountDownLatch doneLatch;
    private final CountDownLatch startLatch = new CountDownLatch(1);
    private final Lock lock = new ReentrantLock();
    private final AtomicBoolean success = new AtomicBoolean();

    protected abstract void doComplete(IDPCommand command, Object data);

    protected abstract void doError(IDPCommand command);

    @Override
    public void onCompleted(IDPCommand command, Object data) {
        // Blocks so that a result arriving before the waiter set its latch is not lost. The
        // success check is repeated under the lock so that only one completion runs.
        awaitStart();
        if (!success.get()) {
            lock.lock();
            try {
                if (!success.get()) {
                    doComplete(command, data);
                    onCompleted();
                }
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void onError(IDPCommand command) {
        awaitStart();
        if (!success.get()) {
            lock.lock();
            try {
                // Unlike onCompleted, an exception from doError is not caught; it reaches the
                // caller after the lock is released.
                if (!success.get()) {
                    doError(command);
                    onError();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public void setDoneLatchAndStart(CountDownLatch doneLatch) {
        this.doneLatch = doneLatch;
        releaseStart();
    }

    /**
     * With no latch nothing happens, so success stays false. A completion drains the latch: with
     * count 2 it loops down to 0, and the waiter sees success. An error counts down only once, so
     * with count 2 two errors are needed to release the waiter.
     */
    private void release(boolean complete) {
        if (doneLatch != null) {
            if (complete) {
                success.set(true);
                do {
                    doneLatch.countDown();
                } while (doneLatch.getCount() > 0);
            } else {
                doneLatch.countDown();
            }
        }
    }

    public boolean awaitSeconds(Long awaitSeconds) {
        if (doneLatch != null) {
            try {
                // Returns false on timeout, so false means neither enough errors nor a completion
                // arrived in time.
                return doneLatch.await(awaitSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                return false;
            }
        }
        return true;
    }

    public boolean isSucceeded() {
        return success.get();
    }

    private void awaitStart() {
        try {
            startLatch.await();
        } catch (InterruptedException ignored) {
        }
    }

    private void onCompleted() {
        if (!success.get()) {
            release(true);
        }
    }

    private void onError() {
        if (!success.get()) {
            release(false);
        }
    }

    public void releaseStart() {
        startLatch.countDown();
    }
}
