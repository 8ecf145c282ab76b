/*
 * Opens two JPA persistence units whose names the subclass supplies, runs a test query on each,
 * and marks the connector started only when both succeed. If either step throws, both factories
 * are closed, the fields are nulled and the exception is rethrown, so a later start can try again.
 * After a successful start, the message consumption controller, if one is set, is told to restore
 * asynchronously. stop sets the stopping flag, waits until dbInUse reaches zero, then closes both
 * factories.
 */
package ru.melnonor.idp.connector.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.Persistence;
import javax.persistence.spi.PersistenceUnitTransactionType;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.controllers.MessageConsumptionController;

/**
 * Two-unit variant. It opens factories for getPUName and getPUNameGr and closes both on stop.
 */
public abstract class IDPDbOutConnectorOLD extends IDPConnector {

    /**
     * Uses the same logger name as IDPDbOutConnector, so both classes log under one category.
     */
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPDbOutConnector");
    protected EntityManagerFactory emf;
    protected EntityManagerFactory emf_gr;
    private MessageConsumptionController mcc = null;
    /**
     * Counts database work in progress; stop waits for it to reach zero before closing either
     * factory.
     */
    protected final AtomicInteger dbInUse = new AtomicInteger();
    private boolean stopping = false;

    protected abstract String getPUName();

    protected abstract String getPUNameGr();

    public IDPDbOutConnectorOLD(IDPMessageHandler handler, int id, String name, boolean outbound) {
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

        // Reset so that a connector restarted after stop reports isStopping as false again.
        stopping = false;

        logger.log(Level.INFO, "{0}: starting...", this);

        // Copying props keeps the two overrides below out of the shared connector properties.
        Map<String, String> properties = new HashMap<>(props);
        // RESOURCE_LOCAL makes the factory manage its own transactions through the JDBC
        // connection.
        properties.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());	// don't use JTA

        // flush mode
        properties.put("eclipselink.persistence-context.flush-mode", FlushModeType.COMMIT.name());

        logger.log(Level.INFO, "Connection properties: {0}", properties);

        try {
            emf = Persistence.createEntityManagerFactory(getPUName(), properties);
            EntityManager em = emf.createEntityManager();
            try {
                System.out.println("results: " + em.createQuery("select o from Obj o").getResultList());
            } finally {
                em.close();
            }

            // The second unit gets only the two overrides and none of the connector properties.
            Map<String, String> propertiesGr = new HashMap<>();
            propertiesGr.put("javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name());	// don't use JTA

            // flush mode
            propertiesGr.put("eclipselink.persistence-context.flush-mode", FlushModeType.COMMIT.name());
            emf_gr = Persistence.createEntityManagerFactory(getPUNameGr(), propertiesGr);
            EntityManager emGr = emf_gr.createEntityManager();
            try {
                System.out.println("results: " + emGr.createQuery("select o from Connector o").getResultList());
            } finally {
                emGr.close();
            }
        } catch (RuntimeException e) {
            // closeQuietly accepts null, so this cleanup works whether the failure came before or
            // after each factory was created.
            closeQuietly(emf);
            emf = null;
            closeQuietly(emf_gr);
            emf_gr = null;
            throw e;
        }

        // Set only after both factories open and their test queries succeed.
        started = true;

        // Reached only after started is set, so the controller sees a running connector.
        if (null != getMessageConsumptionController()) {
            getMessageConsumptionController().asyncOnRestore();
        }
    }

    @Override
    public void stop() throws IDPConnectorException {
        if (!started) {
            return;
        }

        logger.info(this + ": stopping...");
        logger.info(this + ": db usage: " + dbInUse.get());

        // Set before the wait, so isStopping is true while work drains; the wait loop spins
        // without sleeping.
        stopping = true;

        // Waiting for completion transaction in process
        while (dbInUse.get() > 0);

        // A close failure is ignored, so the second factory is still closed and both fields are
        // nulled.
        if (emf != null) {
            try {
                emf.close();
            } catch (Exception ignore) {
            }
            emf = null;
        }

        if (emf_gr != null) {
            try {
                emf_gr.close();
            } catch (Exception ignore) {
            }
            emf_gr = null;

        }

        logger.info(this + ": stopped");

        started = false;
    }

    public boolean isStopping() {
        return stopping;
    }

    /**
     * Swallows any close exception, so in start the original RuntimeException is the one rethrown.
     */
    private static void closeQuietly(EntityManagerFactory f) {
        if (f != null) {
            try {
                f.close();
            } catch (Exception ignore) {
            }
        }
    }
}
