/*
 * Buffers IDP messages in a static deque and forwards them on a self-renewing 500 ms timer. Each
 * tick takes a snapshot of the deque, groups it by producing connector, sorts each group by
 * message id and passes it to the routing handler. A failing group and all groups after it return
 * to the deque for the next tick.
 */
package ru.melnonor.idp.protocol.contact5;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.routing.IDPMessageRoutingHandler;

@Singleton
@LocalBean
@Startup
public class IDPMessageQueueHolder {

    private final static Deque<IDPMessage> QUEUE = new ConcurrentLinkedDeque<>();
    private final static Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.IDPMessageQueueHolder");

    @Resource
    private TimerService timerService;
    /**
     * Holds the most recent single-action timer, so stop cancels whichever tick is pending.
     */
    Timer timer = null;

    @EJB
    private IDPMessageRoutingHandler iDPMessageRoutingHandler;

    @PostConstruct
    public void init() {
        if (timer == null) {
            // TimerConfig with persistent set to false, so the timer is not kept across server
            // restarts.
            timer = timerService.createSingleActionTimer(500, new TimerConfig(null, false));
        }
    }

    @PreDestroy
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Asynchronous
    public void addAll(IDPMessage[] messages) {
        // Asynchronous, so producers return before the messages are appended.
        QUEUE.addAll(Arrays.asList(messages));
    }

    @Timeout
    public void timeoutAlive() {
        try {
            // An unchecked exception from the routing handler is not logged here, but it still
            // runs the finally block, so polling continues.
            sendToRoutingHandler();
        } catch (IDPMessageHandlerException ex) {
            LOGGER.log(Level.SEVERE, "timeoutAlive exception", ex);
        } finally {
            //пересоздаём таймер даже в случае исключения!
            timer = timerService.createSingleActionTimer(500, new TimerConfig(null, false));
        }
    }

    private void sendToRoutingHandler() throws IDPMessageHandlerException {
        Date start = new Date();
        // Copying first and then removing the copied messages leaves anything added in between for
        // the next tick.
        List<IDPMessage> toSend = new LinkedList<>(QUEUE);
        QUEUE.removeAll(toSend);

        Map<IDPConnector, List<IDPMessage>> collected = toSend.stream()
                .collect(Collectors.groupingBy(IDPMessage::getProducer));
        Iterator<Map.Entry<IDPConnector, List<IDPMessage>>> it = collected.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<IDPConnector, List<IDPMessage>> entry = it.next();
            IDPConnector  producer = entry.getKey();
            List<IDPMessage> value = entry.getValue();
            // Messages are in ascending id order within each producer; the groups themselves are
            // visited in no defined order.
            Collections.sort(value, (m1, m2) -> m1.getId().compareTo(m2.getId()));
            try {
                iDPMessageRoutingHandler.onMessages(producer, null, null, value.toArray(new IDPMessage[0]));
            } catch (Exception ex) {
                // This batch and the not-yet-sent ones go back to the queue for the next tick.
                QUEUE.addAll(value);
                // Requeued messages go to the tail, behind any added meanwhile, and are sorted
                // again on the next tick.
                it.forEachRemaining(e -> QUEUE.addAll(e.getValue()));
                throw ex;
            }
        }
        // Reached only when every group was delivered; it logs the count and the elapsed seconds
        // at FINE level.
        LOGGER.log(Level.FINE, "{0} DEBUG sendToRoutingHandler cnt: {1} in {2} sec", new Object[]{
            toString(), toSend.size(), (double) (new Date().getTime() - start.getTime()) / 1000});
    }
}
