/*
 * Counts failed logins per key in a shared TtlHashMap created by setDelay. A key counts as blocked
 * once it has 3 or more reported failures, so the fourth attempt is refused. With no delay
 * configured, nothing is counted or blocked.
 */
package ru.melnonor.rest.filters;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.util.TtlHashMap;

public class LoginFailures {
    private static final Logger LOGGER = Logger.getLogger(LoginFailures.class.getName());
    private static TtlHashMap<String, Integer> CRACKERS = null;

    public static boolean hasFailure(String loginKey) {
        // When the map is absent, count is null and the check returns false.
        Integer count = CRACKERS == null ? null : CRACKERS.getOrDefault(loginKey, 0);
        boolean ret = count != null && count >= 3;

        LOGGER.log(Level.FINE, "Failure check for: `{0}'' count: {1} hasFailure: {2}",
                new Object[] { loginKey, count, ret });

        return ret;
    }

    /**
     * Synchronized so that concurrent reports do not lose an increment between the read and the
     * put.
     */
    public static synchronized void reportFailure(String loginKey) {
        String result = " engine is off.";

        if(CRACKERS != null) {
            int val = CRACKERS.getOrDefault(loginKey, 0)+1;
            CRACKERS.put(loginKey, val);
            result = " counter value of " + val + " is set.";
        }

        LOGGER.log(Level.FINE, "Filure report for: `{0}'' result: {1}",
                new Object[] { loginKey, result });
    }

    /**
     * Each call replaces the map, so all counts gathered so far are discarded; null switches
     * counting off.
     */
    public static void setDelay(Long val) {
        if(val != null) {
            CRACKERS = new TtlHashMap<>(TimeUnit.MINUTES, val);
        } else {
            CRACKERS = null;
        }
    }
}
