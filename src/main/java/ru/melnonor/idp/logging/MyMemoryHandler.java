package ru.melnonor.idp.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Как java.util.logging.MemoryHandler, но цель можно менять и она может отсутствовать (null):
 * тогда записи только копятся в кольцевом буфере.
 */
public class MyMemoryHandler extends Handler {

    private volatile Handler target;
    private final Level pushLevel;
    private final LogRecord[] buffer;
    private int start;
    private int count;

    public MyMemoryHandler(Handler target, int size, Level pushLevel) {
        this.target = target;
        this.pushLevel = pushLevel;
        this.buffer = new LogRecord[size];
    }

    public void setTarget(Handler target) {
        this.target = target;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // при переполнении вытесняется самая старая запись
        buffer[(start + count) % buffer.length] = record;
        if (count < buffer.length) {
            count++;
        } else {
            start = (start + 1) % buffer.length;
        }
        if (target != null && record.getLevel().intValue() >= pushLevel.intValue()) {
            push();
        }
    }

    /**
     * Hands the buffered records to the target in arrival order and empties the buffer; with no
     * target they stay buffered.
     */
    public synchronized void push() {
        Handler t = target;
        if (t == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int idx = (start + i) % buffer.length;
            t.publish(buffer[idx]);
            buffer[idx] = null;
        }
        start = 0;
        count = 0;
    }

    @Override
    public void flush() {
        Handler t = target;
        if (t != null) {
            t.flush();
        }
    }

    @Override
    public void close() {
        Handler t = target;
        if (t != null) {
            t.close();
        }
        setLevel(Level.OFF);
    }
}
