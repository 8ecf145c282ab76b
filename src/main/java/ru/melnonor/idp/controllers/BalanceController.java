/*
 * Process-wide, thread-safe set of blocked IMEIs shared through static methods; add and remove
 * return true only when the set actually changed.
 */
package ru.melnonor.idp.controllers;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BalanceController {

    private static final Logger LOGGER = Logger.getLogger(BalanceController.class.getName());
    private final static Set<Long> BLACK_LISTED_IMEIS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static boolean add(final Set<Long> imeis) {
        return BLACK_LISTED_IMEIS.addAll(imeis);
    }

    public static boolean remove(final Set<Long> imeis) {
        return BLACK_LISTED_IMEIS.removeAll(imeis);
    }

    public static boolean isBlackListed(final Long imei) {
        // Null is answered false without touching the set, because a set backed by
        // ConcurrentHashMap throws NullPointerException on a null lookup.
        boolean ret = (imei != null && BLACK_LISTED_IMEIS.contains(imei));
        if (LOGGER.isLoggable(Level.FINE) && ret) {
            LOGGER.log(Level.FINE, "isBlackListed(): device with IMEI = {0} is in the black list due to low owner balance", imei);
        }
        return ret;
    }
}
