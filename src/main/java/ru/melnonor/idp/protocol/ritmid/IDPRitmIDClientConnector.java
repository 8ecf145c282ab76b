/*
 * Forwards contact history records to a RitmID peer over TCP, one packet at a time.
 * consumeMessages turns each incoming message into a queue entry: either an alert packet or a
 * null-payload placeholder for dropped input. sendNext writes the head of the queue and keeps the
 * sending flag set until finishSending, onNeedPingConnection or onRestore clears it. Placeholders
 * are reported delivered in queue order without touching the wire, so acknowledgements follow the
 * order in which messages were queued. The queue, the in-flight entry and the flag use concurrent
 * and atomic types so that several threads can touch them.
 */
package ru.melnonor.idp.protocol.ritmid;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.utils.StringFilter;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.protocol.contact5.AcidEncoder;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPAcidTranslator;
import ru.melnonor.idp.protocol.ritmid.filters.RitmIDConverterFilter;
import ru.melnonor.idp.protocol.ritmid.filters.RitmIDMessageFilter;
import ru.melnonor.idp.server.Server;

public class IDPRitmIDClientConnector extends IDPTcpClientConnector {
    private MessageConsumptionController mcc = null;
    final private static Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.ritmid.IDPRitmIDClientConnector");

    /**
     * Pending entries in send order. Entries with a null payload are acknowledged by sendNext
     * without being written, and onNeedPingConnection pushes entries onto the front.
     */
    final private Deque<IDPMessage> queue = new ConcurrentLinkedDeque<>();
    /**
     * Stop-and-wait guard: it is true from the moment sendNext claims it until a reply, a ping
     * timeout or a restore clears it, so at most one written packet awaits its reply.
     */
    final private AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * The entry that was written and still awaits a reply. finishSending reports it delivered, and
     * onNeedPingConnection puts it back at the head to be resent.
     */
    final private AtomicReference<IDPMessage> lastMessage = new AtomicReference<>();
    /**
     * Time of the last write, read only by finishSending to log replies that take over 500 ms.
     */
    private Date sendDate = new Date();
    /**
     * Packet numbers are drawn when an entry is queued, not when it is written. So a ping pushed
     * to the front carries a higher number than alerts already waiting, and a resent alert keeps
     * its number.
     */
    final private AtomicInteger sequencer = new AtomicInteger(0);
    final private IDPOutboundMessageHandler outHandler;

    /**
     * The handler must be an IDPOutboundMessageHandler, or the cast below throws
     * ClassCastException.
     */
    public IDPRitmIDClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory mtf, ScheduledThreadPoolExecutor stpe) {
        super(handler, id, name, mtf, true, stpe);
        outHandler = (IDPOutboundMessageHandler)handler;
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
    protected void setupFilterchain(FilterChainBuilder f) {
        // Grizzly runs these filters in order on reads, so the message filter sees what the
        // converter produced from the StringFilter output.
        f.add(new StringFilter()).add(new RitmIDConverterFilter()).add(new RitmIDMessageFilter(this, false));
    }

    @Override
    public void start() throws IDPConnectorException {
        // The white list is loaded through the outbound handler after the base start, with no
        // source map.
        super.start();
        readWhiteList(null);
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        logger.log(Level.FINE, "{0} DEBUG consumeMessages count: {1}", new Object[]{this.toString(), list.length});
        // A connector that is not started queues nothing and reports 0 consumed.
        if (!isStarted()){
            logger.log(Level.FINE, "{0} DEBUG consumeMessages CONNECTOR DOES NOT STARTED", new Object[]{this.toString()});
            return 0;
        }

        int consumed = consumeInternal(list, rp, tt);

        // Starts the sender; it returns at once if a packet is already awaiting a reply.
        sendNext();
        return consumed;
    }

    /**
     * Builds one queue entry per input message, in input order, and adds them all at the end.
     * Rejected inputs become placeholders that carry only producer, sid and id, so they are still
     * acknowledged in turn. For example, a white-listed record, a non-record and a record with a
     * dropped code give one alert entry and two placeholders, and the method returns 3.
     */
    private int consumeInternal(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        List<IDPMessage> q = new ArrayList<>();
        IDPAcidTranslator translator = new IDPAcidTranslator(tt);
        for (IDPMessage m : list) {
            if (m.getPayload() instanceof ContactHistoryRec) {
                ContactHistoryRec hr = (ContactHistoryRec) m.getPayload();
                // Records from an IMEI outside the white list are never sent.
                if (!outHandler.checkWhiteList(hr.imei)) {
                    logger.log(Level.FINE, "{0}: drop message by white list: {1}", new Object[]{this.toString(), hr.imei});
                    q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                } else {
                    // The translator maps the event code and alarm flag. A null result keeps the
                    // record as it is; otherwise the record is dropped or rewritten in place,
                    // which changes the caller's ContactHistoryRec object.
                    AcidEncoder.AcidCode acid = translator.translate(hr.eventCode, hr.alarm);
                    if (null != acid) {
                        if (acid.drop) {
                            logger.log(Level.FINE, "{0}: drop message by translation: {1}", new Object[]{this.toString(), hr.toAcid(false)});
                            q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                            continue;
                        } else {
                            hr.eventCode = acid.code;
                            hr.alarm = acid.alarm;
                        }
                    }
                    q.add(new IDPMessage(
                            m.getProducer(),
                            new RitmIDMessage(
                                    m.getId(),
                                    m.getProducer(),
                                    new RitmIDPacketAlert(
                                            sequencer.incrementAndGet(),
                                            Server.instanceId,
                                            hr),
                                    m.getSid()),
                            m.getSid(), m.getId())
                    );
                }
            } else {
                q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
            }
        }
        if (q.size() > 0) {
            queue.addAll(q);
        }
        // Every input counts as consumed, dropped ones included, because each has a queue entry
        // that sendNext or finishSending reports delivered.
        return list.length;
    }

    public void sendNext() {
        // Only one caller at a time gets past here, and after a write the flag stays set until the
        // reply or timeout path clears it.
        if (!sending.compareAndSet(false, true)) {
            return;
        }
        // With no open connection, the flag is released and the queue is kept for a later call.
        if (null != getConnection() && getConnection().isOpen()) {
            lastMessage.set(queue.poll());
            // Placeholders at the head are acknowledged right away so that they do not hold up the
            // packets behind them.
            while (null != lastMessage.get() && null == lastMessage.get().getPayload()) {
                getHandler().onDelivered(this, lastMessage.get());
                lastMessage.set(queue.poll());
            }
            if (null == lastMessage.get()) {
                logger.log(Level.FINE, "{0} DEBUG no more elements", new Object[]{this.toString()});
                sending.set(false);
                // The queue is checked again because entries added after the empty poll would have
                // had their own sendNext turned away while the flag was still set.
                if (!queue.isEmpty()) {
                    sendNext();
                }
                return;
            }
            RitmIDMessage mes = (RitmIDMessage) lastMessage.get().getPayload();

            // The flag stays set after the write, so the next packet goes out only once
            // finishSending or onNeedPingConnection clears it.
            getConnection().write(mes.getPacket());
            sendDate = new Date();
        } else {
            sending.set(false);
        }
    }

    @Override
    protected void onNeedPingConnection() {
        // An unanswered entry is put back at the head, then a ping is pushed in front of it, so
        // the peer receives the ping first and then the resent entry.
        IDPMessage mes = lastMessage.get();
        if (mes != null) {
            RitmIDMessage rIdMes = (RitmIDMessage)lastMessage.get().getPayload();
            logger.log(Level.INFO, "{0} No response for command: {1} ms", new Object[]{this.toString(), rIdMes.getPacket()});
            queue.addFirst(mes);
        }
        lastMessage.set(null);
        sending.set(false);
        RitmIDMessage pingMes = new RitmIDMessage(0L, this, new RitmIDPacketPing(sequencer.incrementAndGet(), Server.instanceId), null);
        queue.addFirst(new IDPMessage(this, pingMes, null));
        sendNext();
    }

    public void finishSending() {
        // Ends the stop-and-wait cycle for the in-flight entry. Only alert packets are reported
        // delivered, since pings are made here and never came from the handler. This method does
        // not start the next send itself.
        IDPMessage mes = lastMessage.get();
        if (mes != null) {
            RitmIDMessage rIdMes = (RitmIDMessage)mes.getPayload();
            if (rIdMes.getPacket() instanceof RitmIDPacketAlert) {
                getHandler().onDelivered(this, mes);
            }
            long diff = new Date().getTime() - sendDate.getTime();
            if (diff > 500) {
                logger.log(Level.FINE, "{0} DEBUG long wait for ACK: {1} ms", new Object[]{this.toString(), diff});
            }
        }
        lastMessage.set(null);
        sending.set(false);
    }

    public void onRestore() {
        // Drops the in-flight entry and every queued one without reporting them delivered, then
        // lets the consumption controller restore. The outbound handler calls this whenever a
        // connection is established.
        lastMessage.set(null);
        sending.set(false);
        queue.clear();
        if (null != this.getMessageConsumptionController()) {
            this.getMessageConsumptionController().onRestore();
        }
    }

    /**
     * Number of the packet awaiting its reply (numbers are drawn when queued); the last number
     * drawn when none is in flight, 0 before any packet.
     */
    public int getLastPacketNumber() {
        IDPMessage mes = lastMessage.get();
        return null == mes ? sequencer.get() : ((RitmIDMessage) mes.getPayload()).getPacket().getPacketNumber();
    }

    @Override
    public void readWhiteList(Map<String, Object> source) {
        outHandler.readWhiteList(this, source);
    }

    @Override
    public boolean isWhiteList() {
        return true;
    }

}
