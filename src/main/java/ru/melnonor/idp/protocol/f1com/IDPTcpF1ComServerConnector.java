/*
 * Queues outbound contact-history records as F1Com string events and sends them over a single TCP
 * connection, one at a time, waiting for a reply before the next. consumeMessages checks each
 * record against the white list and translation table and appends the result to a shared deque,
 * then calls sendNext. sendNext reports payload-less entries as delivered straight away and writes
 * the first real one. The filters call setConnection on accept and close, finishSending on an
 * acknowledgement or poll, and resendLast otherwise. The sending flag and lastMessage together
 * mark the one in-flight message, and onRestore clears both along with the queue.
 */
package ru.melnonor.idp.protocol.f1com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.protocol.contact5.AcidEncoder;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPAcidTranslator;
import ru.melnonor.idp.protocol.f1com.filters.F1ComMessageFilter;
import ru.melnonor.idp.protocol.f1com.filters.F1ComMessageParser;

public class IDPTcpF1ComServerConnector extends IDPTcpServerConnector {

    /**
     * Pending outbound messages in FIFO order; an entry with a null payload stands for a dropped
     * record and is reported delivered without being written.
     */
    private final Deque<IDPMessage> queue = new ConcurrentLinkedDeque<>();
    /**
     * Set while a message is in flight or sendNext is running; the compareAndSet in sendNext lets
     * only one caller send at a time.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * The message written and not yet answered: finishSending reports it delivered and resendLast
     * writes it again.
     */
    private final AtomicReference<IDPMessage> lastMessage = new AtomicReference<>();

    /**
     * Carried from record to record: each F1ComEventRec receives the current value, and then qqq
     * takes the value returned by rec.getQQQ().
     */
    private int qqq = 0;
    /**
     * The single connection, set by F1ComMessageFilter on accept and cleared when that connection
     * closes.
     */
    private Connection singleConn = null;

    private MessageConsumptionController mcc = null;

    /**
     * Chooses whether hr.oid or hr.accountCode becomes the third F1ComEventRec constructor
     * argument.
     */
    private final boolean useImeiCode;

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPF1ComOutboundHandler");
    private final IDPOutboundMessageHandler outHandler;

    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) {
        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController() {
        return this.mcc;
    }

    public IDPTcpF1ComServerConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory, boolean useImei) {
        super(handler, id, name, true, factory);
        this.useImeiCode = useImei;
        // The handler must also implement IDPOutboundMessageHandler, otherwise construction fails
        // with ClassCastException.
        outHandler = (IDPOutboundMessageHandler) handler;
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        f.add(new F1ComMessageFilter(this));
        f.add(new F1ComMessageParser(this));
    }

    @Override
    public void start() throws IDPConnectorException {
        super.start();
        // The white list is loaded through the outbound handler, with a null source, only after
        // the base start has run.
        readWhiteList(null);
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        // While the connector is not started, nothing is queued and zero is reported as consumed.
        if (!isStarted()) {
            return 0;
        }
        int consumed = consumeInternal(list, rp, tt);
        // If a message is already in flight, sendNext returns at its guard, and the new entries
        // wait for the reply.
        sendNext();
        return consumed;
    }

    /**
     * Every input yields exactly one queued entry (dropped ones with a null payload), so the
     * result equals list.length; an unsupported payload throws before anything is queued, though
     * qqq may already have advanced.
     */
    private int consumeInternal(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        int sdaTeg = rp.getInt("SDA");
        String channelType = rp.getString("F1_CHANNEL_TYPE");
        List<IDPMessage> q = new ArrayList<>();
        IDPAcidTranslator translator = new IDPAcidTranslator(tt);
        for (IDPMessage m : list) {
            if (!(m.getPayload() instanceof ContactHistoryRec)) {
                throw new IDPConnectorException("unsupported message type: "
                        + (null == m.getPayload() ? "null" : m.getPayload().getClass().getName()));
            }
            ContactHistoryRec hr = (ContactHistoryRec) m.getPayload();
            if (!this.outHandler.checkWhiteList(hr.imei)) {
                logger.log(Level.FINE, "{0}: drop message by white list: {1}", new Object[]{toString(), hr.imei});
                // The producer, sid and id are kept so the drop can still be reported as delivered
                // for this message.
                q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                continue;
            }

            // A null result means no translation applies, and the record is sent unchanged.
            AcidEncoder.AcidCode acid = translator.translate(hr.eventCode, hr.alarm);
            if (null != acid) {
                if (acid.drop) {
                    logger.log(Level.FINE, "{0}: drop message by translation: {1}", new Object[]{toString(), hr.toAcid(false)});
                    q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                    continue;
                }
                // The translated code and alarm are set on a new ContactHistoryRec built from hr,
                // leaving the message's own payload untouched.
                hr = new ContactHistoryRec(hr);
                hr.eventCode = acid.code;
                hr.alarm = acid.alarm;
            }

            F1ComEventRec rec;
            if (useImeiCode) {
                rec = new F1ComEventRec(hr.id, hr.eventCode, hr.oid, hr.date, hr.zoneNum, hr.partitionNum, hr.alarm, qqq);
            } else {
                rec = new F1ComEventRec(hr.id, hr.eventCode, hr.accountCode, hr.date, hr.zoneNum, hr.partitionNum, hr.alarm, qqq);
            }

            Serializable event = F1ComProtocol.getStringEvent(rec, sdaTeg, channelType);
            logger.log(Level.FINE, "{0}: F1ComProtocol string event = '{1}'", new Object[]{toString(), event});
            q.add(new IDPMessage(m.getProducer(), event, m.getSid(), m.getId()));
            qqq = rec.getQQQ();
        }
        addMessages(q);
        return q.size();
    }

    public void addMessages(List<IDPMessage> q) {
        this.queue.addAll(q);
    }

    /**
     * Called when the peer answers: it reports the in-flight message delivered and releases the
     * sending flag. Callers then call sendNext to continue.
     */
    public void finishSending() {
        if (null != lastMessage.get()) {
            getHandler().onDelivered(this, lastMessage.get());
        }
        lastMessage.set(null);
        sending.set(false);
    }

    public void sendNext() {
        if (!sending.compareAndSet(false, true)) {
            return;
        }

        // With no open connection, the flag is released and messages stay queued; the filter's
        // sendNext after the next accept resumes sending.
        if (null == getConnection() || !getConnection().isOpen()) {
            sending.set(false);
            return;
        }

        // Skips and reports every dropped entry at the head, stopping at the first entry with a
        // payload or at an empty queue.
        for (;;) {
            lastMessage.set(queue.poll());
            if (null != lastMessage.get() && null == lastMessage.get().getPayload()) {
                // dropped messages have no payload: report them delivered without sending
                getHandler().onDelivered(this, lastMessage.get());
                lastMessage.set(null);
                continue;
            }
            break;
        }
        if (null == lastMessage.get()) {
            sending.set(false);
            // Re-checks because another thread may have queued messages after the poll, and its
            // sendNext would have returned at the guard while the flag was still set.
            if (!queue.isEmpty()) {
                sendNext();
            }
            return;
        }
        // The sending flag stays set after the write, so nothing else is sent until finishSending.
        getConnection().write(lastMessage.get());
    }

    public Connection getConnection() {
        return singleConn;
    }

    public void setConnection(Connection conn) {
        singleConn = conn;
    }

    /**
     * Runs on the thread that handles the reply, blocking it for one second; an interruption is
     * ignored and the write still follows.
     */
    public void resendLast() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        IDPMessage m = lastMessage.get();
        Connection c = getConnection();
        if (null != m && null != c) {
            c.write(m);
        }
    }

    public void onRestore() {
        // Queued and in-flight messages are discarded without being reported delivered.
        lastMessage.set(null);
        sending.set(false);
        queue.clear();

        if (null != getMessageConsumptionController()) {
            getMessageConsumptionController().onRestore();
        }
    }

    @Override
    public void readWhiteList(Map<String, Object> source) {
        this.outHandler.readWhiteList(this, source);
    }

    @Override
    public boolean isWhiteList() {
        return true;
    }
}
