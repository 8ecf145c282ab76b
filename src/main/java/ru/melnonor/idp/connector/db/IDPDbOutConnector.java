/*
 * Base for outbound database connectors: start opens a JPA factory for the subclass's persistence
 * unit, checks it with a query, registers the configured JDBC driver, notifies the consumption
 * controller and parses the PLIST_VDB parameter list. stop undoes this, first waiting until
 * dbInUse drops to zero, then closing the factory, tracked JDBC connections and the driver. The
 * started flag makes repeated start or stop calls return at once, and isStopping reports a
 * shutdown in progress.
 */
package ru.melnonor.idp.connector.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.controllers.MessageConsumptionController;

public abstract class IDPDbOutConnector extends IDPConnector {

    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.IDPDbOutConnector");
    /**
     * Set in start, closed and nulled in stop or when the startup query fails.
     */
    protected EntityManagerFactory emf_gr;
    // virtual jdbc
    protected List<Connection> vrJdbcConnectionList;
    protected Driver vrJdbcDriver;
    private MessageConsumptionController mcc = null;
    /**
     * Count of database operations in progress; stop spins until it reaches zero before closing
     * anything.
     */
    protected final AtomicInteger dbInUse = new AtomicInteger();
    private boolean stopping = false;

    protected abstract String getPUNameGr();

    public IDPDbOutConnector(IDPMessageHandler handler, int id, String name, boolean outbound) {
        super(handler, id, name, outbound);
    }

    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) {
        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController() {
        return mcc;
    }

    @Override
    public void start() throws IDPConnectorException {
        if (started) {
            return;
        }

        // Cleared so a connector stopped earlier reports isStopping false after a restart.
        stopping = false;

        LOGGER.log(Level.INFO, "{0}: starting...", this);

        LOGGER.log(Level.INFO, "Connection properties: {0}", props);

        Map<String, String> propertiesGr = new HashMap<>();
        // The property map is empty, so the persistence unit's own settings apply unchanged.
        emf_gr = Persistence.createEntityManagerFactory(getPUNameGr(), propertiesGr);
        try {
            EntityManager em = emf_gr.createEntityManager();
            try {
                // Startup probe: a RuntimeException here closes the new factory, nulls it and
                // rethrows, so start fails with started still false and no JDBC driver registered.
                System.out.println("results: " + em.createQuery("select o from Connector o").getResultList());
            } finally {
                em.close();
            }
        } catch (RuntimeException e) {
            try {
                emf_gr.close();
            } catch (Exception ignore) {
            }
            emf_gr = null;
            throw e;
        }

        vrJdbcStart();

        started = true;

        // Called only after started is set, and skipped when no controller was set.
        if (null != getMessageConsumptionController()) {
            getMessageConsumptionController().asyncOnRestore();
        }

        // Allowed parameters list: "*" gives null, otherwise comma-separated numbers and ranges ("1-5").
        try {
            String in = getString("PLIST_VDB");
            if (in != null && !in.isEmpty()) {
                // For example "*" yields null, "1-3, 7" yields [1, 2, 3, 7], a reversed range such
                // as "5-3" adds nothing, and duplicates are kept.
                if ("*".equals(in.trim())) {
                    plist = null;   // value *
                } else {
                    plist = new ArrayList<>();
                    String[] ss = in.split(",");
                    for (String s : ss) {
                        if (s.contains("-")) {
                            String[] ss1 = s.split("-");
                            int lower = Integer.parseInt(ss1[0].trim());
                            int upper = Integer.parseInt(ss1[1].trim());
                            for (int i = lower; i <= upper; i++) {
                                plist.add(i);
                            }
                        } else {
                            plist.add(Integer.parseInt(s.trim()));
                        }
                    }
                    //sort
                    Collections.sort(plist);
                }
            } else {
                plist = new ArrayList<>();   // empty config parameter
            }
        } catch (Exception e) {
            // A bad number or a range with no upper bound such as "5-" lands here and leaves an
            // empty list instead of failing start.
            LOGGER.log(Level.WARNING, "can not parse list of parameters", e);
            plist = new ArrayList<>();
        }
        LOGGER.log(Level.INFO, "plist: {0}", plist);

    }

    @Override
    public void stop() throws IDPConnectorException {
        if (!started) {
            return;
        }

        LOGGER.info(this + ": stopping...");
        LOGGER.info(this + ": db usage: " + dbInUse.get());

        // Set before the wait, so code checking isStopping sees the shutdown while in-flight work
        // drains.
        stopping = true;

        // Waiting for completion transaction in process
        while (dbInUse.get() > 0);

        if (emf_gr != null) {
            try {
                emf_gr.close();
            } catch (Exception ignore) {
            }
            emf_gr = null;
        }

        // Runs after the wait, so connections close only once dbInUse is zero.
        vrJdbcStop();

        LOGGER.info(this + ": stopped");

        started = false;
    }

    public boolean isStopping() {
        return stopping;
    }

    /**
     * Allowed parameter numbers in sorted order: null for the "*" setting, empty when the setting
     * is absent, empty or unparsable.
     */
    protected List<Integer> plist = null;

    //
    // --- vrJdbc -----------------------------
    //
    private void vrJdbcStart() {

        // A new list on each start; its copy-on-write iteration in vrJdbcStop works on a snapshot.
        vrJdbcConnectionList = new CopyOnWriteArrayList<>();

        try {
            // The driver class comes from the javax.persistence.jdbc.driver property; a load or
            // registration failure is only printed, so start continues.
            vrJdbcDriver = (Driver) Class.forName(props.get("javax.persistence.jdbc.driver")).newInstance();
            DriverManager.registerDriver(vrJdbcDriver);
            System.out.println("--- vrJdbc - Register jdbc driver. Props: " + props);
        } catch (Exception ex) {
            System.out.println("--- vrJdbc - Err Register jdbc driver. Props: " + props + " ex: " + ex);
        }

    }

    private void vrJdbcStop() {
        // Close errors are ignored so every connection gets a close attempt before the list is
        // cleared.
        for (Connection conn : vrJdbcConnectionList) {
            try {
                conn.close();
            } catch (Exception ignored) {
            }
        }
        vrJdbcConnectionList.clear();

        try {
            DriverManager.deregisterDriver(vrJdbcDriver);
            System.out.println("--- vrJdbc - Deregister jdbc driver. Props: " + props);
        } catch (Exception ex) {
            System.out.println("--- vrJdbc - Err Deregister jdbc driver. Props: " + props + " ex: " + ex);
        }
    }

}
