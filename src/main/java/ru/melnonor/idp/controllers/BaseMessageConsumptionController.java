/*
 * Controls message delivery to one connector. consumeMessages passes live batches while canConsume
 * is set; a batch that is only partly taken, or a call to onFail, clears it. After that, stored
 * packet dumps must be replayed through tryToConsumeFromDb before live delivery starts again.
 * afterburning lets only one replay run at a time, and replayIncomplete records whether a replay
 * stopped early. onRestore starts a replay directly, and asyncOnRestore starts it through the
 * helper bean's asynchronous method.
 */
package ru.melnonor.idp.controllers;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.db.IDPDbOutConnector;
import ru.melnonor.idp.connector.routing.RoutingDestination;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.entities.RouteTablePK;

public class BaseMessageConsumptionController implements MessageConsumptionController {

    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.BaseMessageConsumptionController");

    protected final IDPConnector connector;
    /**
     * Starts false, so no live message passes until a replay has finished.
     */
    protected AtomicBoolean canConsume = new AtomicBoolean(false);
    protected AtomicBoolean afterburning = new AtomicBoolean(false);
    /**
     * Volatile because processPacketDumps writes it during a replay and tryToConsumeFromDb reads
     * it afterwards.
     */
    private volatile boolean replayIncomplete;
    protected final ConsumptionControllerHelperBean helper;

    /**
     * Page size for each fetch of stored packets during a replay.
     */
    private static final int MAX_RESULTS = 1000;

    public BaseMessageConsumptionController(final ConsumptionControllerHelperBean helper, final IDPConnector connector) {
        this.helper = helper;
        this.connector = connector;
    }

    @Override
    public int consumeMessages(final IDPMessage[] list, final RoutingProperties rp, final IDPTranslationTable tt) throws IDPConnectorException {
        if (canConsume.get() && connector.isStarted()) {
            int consumed = connector.consumeMessages(list, rp, tt);
            // If 10 messages are offered and the connector takes 7, the method returns 7 and
            // clears canConsume, so later calls return 0 until a replay sets it again.
            canConsume.set(consumed == list.length);
            if (!canConsume.get()) {
                LOGGER.log(Level.INFO, "{0} CAN_CONSUME set to false. Consumed: {1}; length: {2}", new Object[]{toString(), consumed, list.length});
            }
            return consumed;
        } else if (!canConsume.get()) {
            LOGGER.log(Level.FINE, "{0} DEBUG consumeMessages canConsume setted to false", new Object[]{toString()});
        }        
        if (!connector.isStarted()) {
            LOGGER.log(Level.FINE, "{0} DEBUG consumeMessages connector does not started", new Object[]{toString()});
        }        
        // Returns 0 when delivery is blocked or the connector is not started.
        return 0;
    }

    @Override
    public void tryToConsumeFromDb() throws IDPConnectorException {
        // While live delivery is on there is nothing to replay.
        if (canConsume.get()) {
            return;
        }
        // compareAndSet lets only one thread replay; a second caller returns at once without
        // waiting.
        if (!afterburning.compareAndSet(false, true)) {
            return;
        }
        replayIncomplete = false;
        try {
            tryToConsumeFromDbInternal();
        } catch (Exception e) {
            // The flag is cleared before the connector is stopped and the error rethrown, so a
            // later replay can run; canConsume stays false.
            afterburning.set(false);
            connector.stop();
            throw new IDPConnectorException("can not consume from DB", e);
        }
        afterburning.set(false);
        // Live delivery resumes only if the replay did not stop at a message that failed or was
        // refused.
        canConsume.set(!replayIncomplete);
    }

    protected void tryToConsumeFromDbInternal() {
        processPacketDumps();
    }

    public IDPConnector getConnector() {
        return connector;
    }

    @Override
    public void onRestore() {
        try {
            // canConsume must be cleared first, otherwise tryToConsumeFromDb would return without
            // replaying.
            canConsume.set(false);
            LOGGER.log(Level.FINE, "{0} CAN_CONSUME set to false. OnRestore.", new Object[]{toString()});
            tryToConsumeFromDb();
        } catch (IDPConnectorException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onFail() {
        canConsume.set(false);
        LOGGER.log(Level.FINE, "{0} CAN_CONSUME set to false. OnFail.", new Object[]{toString()});
    }

    @Override
    public void asyncOnRestore() {
        helper.asyncOnRestore(this);
    }

    protected void processPacketDumps() {
        // Starts empty, and the same map instance is passed to every fetch within this replay.
        Map<Integer, Long> lastPacketIds = new ConcurrentHashMap<>();
        while (true) {
            TreeSet<PacketDump> dumps = helper.mustConsumeOnRestore(this.connector.getId(), lastPacketIds, MAX_RESULTS);
            int size = dumps.size();
            if (size < 1) {
                break;
            }
            LOGGER.log(Level.INFO, "{0}: packets fetched from db: {1}", new Object[]{getConnector(), size});
            if (!getConnector().isStarted()) {
                LOGGER.log(Level.WARNING, "{0}: getConnector().isStarted() -- FALSE. Give up. ", new Object[]{getConnector(), size});
                break;
            }
            // A DB output connector that is stopping ends the replay at once.
            if ((getConnector() instanceof IDPDbOutConnector)) {
                if (((IDPDbOutConnector) getConnector()).isStopping()) {
                    return;
                }
            }
            Long pdId = null;
            try {
                for (PacketDump pd : dumps) {
                    LOGGER.log(Level.FINE, "{0}: >>>>>>>>>>>>>> {1}", new Object[]{getConnector(), pd});
                    RouteTablePK pk = pd.getRouteTablePK();
                    pdId = pd.getId();
                    // No route gives a null destination here, which fails on the next lines and
                    // ends up in the catch below, marking the replay incomplete.
                    RoutingDestination rd = helper.findRoutingDestination(pk.getFromId(), pk.getToId());
                    IDPMessage[] mess = {new IDPMessage(pd, helper.findConnector(pd.getSession().getConnectorId().getId()))};
                    int consumeMessages = connector.consumeMessages(mess, rd.getProperties(), rd.getTranslationTable());
                    // The first message not taken ends the replay, so that message and the ones
                    // after it are offered again on the next replay.
                    if (consumeMessages != 1) {
                        replayIncomplete = true;
                        return;
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, getConnector() + ": can not send message: " + pdId, e);
                replayIncomplete = true;
                return;
            }
            // A page shorter than the limit is taken as the last one: 1000 fetched means another
            // fetch after a 100 ms pause, 350 fetched ends the loop.
            if (size < MAX_RESULTS) {
                LOGGER.log(Level.INFO, "{0}: break fetching packets. fetched size: {1} less then MAX_RESULTS: {2}", new Object[]{getConnector(), size, MAX_RESULTS});
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }
}
