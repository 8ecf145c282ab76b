/*
 * Measures elapsed time per thread. start fixes the origin once, each stamp reports seconds since
 * that origin and since the previous stamp, and release reports once more and drops all state.
 * Output goes to the thread's configured logger at its level, or to standard output with a date
 * prefix when no logger is set. The methods that read or change the state create it lazily, so
 * they can be called in any order.
 */
package ru.melnonor.util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadStopwatch {

    /**
     * Mutable timing state owned by a single thread.
     */
    private static class Stamp {

        /**
         * Start time in milliseconds; null until the first start.
         */
        public Long start = null;
        /**
         * Time of the previous stamp; null before the first one.
         */
        public Long last = null;
        /**
         * Number used in the default label, beginning at "stamp 1".
         */
        public int counter = 1;
        public Logger logger = null;
        public Level level = Level.INFO;

        public void start() {
            start = System.currentTimeMillis();
        }
    }

    /**
     * Holds one Stamp per thread.
     */
    private static final ThreadLocal<Stamp> TL_CTX = new ThreadLocal<>();

    /**
     * Logger and level stay in force until release.
     */
    public static void configure(Logger log, Level level) {
        setLogger(log);
        setLevel(level);
    }

    public static void setLogger(Logger log) {
        if (TL_CTX.get() == null) {
            TL_CTX.set(new Stamp());
        }
        TL_CTX.get().logger = log;
    }

    public static void setLevel(Level level) {
        if (TL_CTX.get() == null) {
            TL_CTX.set(new Stamp());
        }
        TL_CTX.get().level = level;
    }

    public static void start() {
        if (TL_CTX.get() == null) {
            TL_CTX.set(new Stamp());
        }

        // Repeated calls keep the first origin.
        if (TL_CTX.get().start == null) {
            TL_CTX.get().start();
        }
    }

    public static void stamp() {
        stamp(null);
    }

    public static void stamp(String message) {
        // now is read before start(), so a first stamp with no earlier start reports about zero
        // seconds from start.
        long now = System.currentTimeMillis();
        start();
        // Example: a stamp 1500 ms after start and 500 ms after the previous one reads "1.5 sec
        // from start. 0.5 sec from last stamp."
        message = Thread.currentThread().getName() + " stopwatch: " + (message == null ? 
                "stamp " + TL_CTX.get().counter : message) + ": " 
                + ((now - TL_CTX.get().start) / 1000.0) 
                + " sec from start. " + (TL_CTX.get().last == null ? "" : 
                ((now - TL_CTX.get().last) / 1000.0) + " sec from last stamp."
                );
        if (TL_CTX.get().logger == null) {
            System.out.println(new Date() + " " + message);
        } else {
            TL_CTX.get().logger.log(TL_CTX.get().level, message);
        }
        // Recorded after output, so the next stamp measures from this one.
        TL_CTX.get().last = now;
        TL_CTX.get().counter++;
    }

    public static void stamp(String message, Object ... params) {
        // Uses MessageFormat placeholders such as {0}; single quotes in the pattern act as
        // quoting.
        stamp(MessageFormat.format(message, params));
    }

    public static void release() {
        release(null);
    }

    public static void release(String message) {
        stamp(message);
        // Removes the whole Stamp, including the logger and level, so the next use starts afresh.
        TL_CTX.remove();
    }

    /**
     * Demo: three stamps about one second apart logged at WARNING, then a final release.
     */
    public static void main1(String[] args) throws InterruptedException {
        configure(Logger.getLogger(ThreadStopwatch.class.getName()), Level.WARNING);
        stamp();
        Thread.sleep(1000);
        stamp("my point");
        Thread.sleep(1000);
        stamp();
        Thread.sleep(1000);
        release("that is all");
    }

}
