/*
 * Forwards contact history records to a Surgard receiver over TCP, one frame at a time.
 * consumeMessages translates, filters and formats records into a deque. sendNext writes the head
 * of the deque and sets the sending flag, and finishSending reports the in-flight message
 * delivered and clears the flag, so only one message awaits a reply at a time. Records carrying an
 * entering-delay start code are held in a scheduled task, which later injects two alarm records
 * through the same path unless a cancel event stops it first.
 */
package ru.melnonor.idp.protocol.surgard_v4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.naming.InitialContext;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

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
import ru.melnonor.idp.protocol.surgard_v4.filters.SurgardV4Filter;

public class IDPTcpSurgardV4ClientConnector extends IDPTcpClientConnector {

    /**
     * The highest event code a frame may carry; a record whose translated code is larger is
     * acknowledged without being sent, e.g. 1000 is dropped.
     */
    private static final int MAX_EVENT_CODE = 999;
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpSurgardV4ClientConnector");
    /**
     * Pending outgoing messages; entries with a null payload are placeholders that sendNext
     * acknowledges without writing.
     */
    private final Deque <IDPMessage> queue = new ConcurrentLinkedDeque<IDPMessage>();
    /**
     * True from a write until finishSending or onRestore runs; while it is set, sendNext does
     * nothing.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * The message already written and awaiting a reply; resendLast writes it again and
     * finishSending reports it delivered.
     */
    private final AtomicReference <IDPMessage> lastMessage = new AtomicReference<IDPMessage>();
    protected boolean useAccountCode;
    /**
     * Time of the last write, which finishSending uses to log replies slower than 500 ms.
     */
    private Date sendDate = new Date();
    private MessageConsumptionController mcc;
    private final IDPOutboundMessageHandler outHandler;
    private final EnteringDelayController edController;
	
	public IDPTcpSurgardV4ClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory threadFactory, ScheduledThreadPoolExecutor reconnectExecutor) {
		super(handler, id, name, threadFactory, true, reconnectExecutor);
		// The handler must be an IDPOutboundMessageHandler, because it supplies both the white
		// list check and white list loading.
		outHandler = (IDPOutboundMessageHandler)handler;
        edController = new EnteringDelayController();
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
		f.add(new SurgardV4Filter(this));
	}

	@Override
	public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
		getLogger().log(Level.FINE, "{0} consumeMessages count: {1}", new Object[]{toString(), list.length});
		// When the connector is not started, nothing is queued and 0 is returned, so the caller
		// sees no message as consumed.
		if (!isStarted()) {
			getLogger().log(Level.FINE, "{0} consumeMessages CONNECTOR DOES NOT STARTED", new Object[]{toString()});
			return 0;
		}
		int consumed = consumeInternal(list, rp, tt);
		// Starts a write at once if no message is in flight; otherwise the new messages wait in
		// the queue.
		sendNext();
		return consumed;
	}
	
	@Override
	protected void onNeedPingConnection() {
		IDPMessage m = new IDPMessage(this, "1011           @    ", null);
		// Added at the front so the ping is written ahead of any queued records.
		queue.addFirst(m);
		sendNext();
	}
	
	private int consumeInternal(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) {
        return consumeInternal(list, rp, tt, true);
    }

    private int consumeInternal(
    		IDPMessage[] list, 
    		RoutingProperties rp,
    		IDPTranslationTable tt,
            boolean checkDelay
    ) {
		int format = rp.getInt("FORMAT_NUMBER");
		int receiver = rp.getInt("RECEIVER_NUMBER");
		int line = rp.getInt("LINE_NUMBER");
		int prefix = rp.getInt("AC_PREFIX");
		int alertTs = rp.getInt("ALERT_TS");
        // ENTERING_DELAY is in seconds, since addEnteringDelayTask schedules with
        // TimeUnit.SECONDS; a value of 0 or less turns delay handling off.
        int enteringDelay = rp.getInt("ENTERING_DELAY");
        int delayed = 0;
        List<Integer> edStartEvents = Collections.emptyList();
        List<Integer> edCancelEvents = Collections.emptyList();
        // When checkDelay is false, both code lists stay empty, so records produced by a delay
        // task are queued directly and cancel nothing.
        if (checkDelay && enteringDelay > 0) {
            // The setting is a comma list whose dots are stripped, so "1.301, 9999" gives 1301 and
            // 9999; 9999 is not an allowed start code, which leaves [1301]. Entries must be
            // numeric, because Integer.valueOf throws otherwise.
            edStartEvents = Stream.of(Optional.ofNullable(rp.getString("ENTERING_DELAY_START_EVENTS")).orElse("").split(","))
                    .map(ec -> ec.replace(".", "").trim())
                    .filter(ec -> !ec.isEmpty())
                    .map(Integer::valueOf)
                    .filter(EnteringDelayController.ENTERING_DELAY_START_EVENTS::contains)
                    .collect(Collectors.toList());
            if (edStartEvents.isEmpty()) {
                edStartEvents = EnteringDelayController.ENTERING_DELAY_START_EVENTS;
            }
            edCancelEvents = Stream.of(Optional.ofNullable(rp.getString("ENTERING_DELAY_CANCEL_EVENTS")).orElse("").split(","))
                    .map(ec -> ec.replace(".", "").trim())
                    .filter(ec -> !ec.isEmpty())
                    .map(Integer::valueOf)
                    .filter(EnteringDelayController.ENTERING_DELAY_CANCEL_EVENTS::contains)
                    .collect(Collectors.toList());
            if (edCancelEvents.isEmpty()) {
                edCancelEvents = EnteringDelayController.ENTERING_DELAY_CANCEL_EVENTS;
            }
        }

		List <IDPMessage> q = new ArrayList<IDPMessage>();
		
		IDPAcidTranslator translator = new IDPAcidTranslator(tt);
		for (IDPMessage m : list) {
			if (!(m.getPayload() instanceof ContactHistoryRec)) {
				getLogger().log(Level.FINE, "{0}: unsupported message type: {1}",
					new Object[] { toString(), m.getPayload().getClass().getName() });
				// A rejected message keeps its sid and id but gets a null payload, so sendNext
				// acknowledges it in queue order without writing it.
				q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
				continue;
			}
			
			ContactHistoryRec hr = (ContactHistoryRec) m.getPayload();
			if (!outHandler.checkWhiteList(hr.imei)) {
				getLogger().log(Level.FINE, "{0}: drop message by white list: {1}", new Object[] { toString(),
						hr.imei });
				q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
				continue;
			}

			// The translation table may replace the code and the alarm flag or mark the event to
			// be dropped; a null result leaves the record as it is.
			AcidEncoder.AcidCode acid = translator.translate(hr.eventCode, hr.alarm);
			if (acid != null) {
				if (acid.drop) {
					getLogger().log(Level.INFO, "{0}: drop message by translation: {1}",
							new Object[] { toString(), hr.toAcid(false) });
					q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
					continue;
				}
				hr = new ContactHistoryRec(hr);
				hr.eventCode = acid.code;
				hr.alarm = acid.alarm;
			}

			if (hr.eventCode > MAX_EVENT_CODE) {
				getLogger().log(Level.SEVERE,
						"{0}: drop message by invalid event code: {1}",
						new Object[] { toString(), String.valueOf(hr.eventCode) });
				q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
				continue;
			}

            if (enteringDelay > 0) {
                // Delay matching uses the code from AcidEncoder.extend of the event code and alarm
                // flag, which is the form that the allowed code lists hold.
                int evtCode = AcidEncoder.extend(hr.eventCode, hr.alarm);
                if (edStartEvents.contains(evtCode) && checkDelay) {
                    // A start event is not queued now; it is scheduled and counted in delayed, so
                    // the caller still treats it as consumed.
                    addEnteringDelayTask(hr, m, rp, tt, enteringDelay);
                    delayed++;
                    continue;
                } else if (edCancelEvents.contains(evtCode)) {
                    // A cancel event removes any pending delay task for the same object and area,
                    // and is then sent normally itself.
                    edController.cancel(hr.oid, hr.partitionNum);
                }
            }

            q.add(new IDPMessage(m.getProducer(), recToSurgard(hr, format, receiver, line, prefix, alertTs), m.getSid(), m.getId()));
            getLogger().log(Level.FINE, "{0} DEBUG added mes to queue", new Object[] { toString() });
		}		

		queue.addAll(q);
		// Delayed records count even though they are not queued, e.g. 3 queued and 1 delayed
		// returns 4.
		return q.size() + delayed;
	}

	/**
	 * Synchronized so that two callers cannot both pass the sending check and write at the same
	 * time.
	 */
	public synchronized void sendNext() {
		if (sending.get()) {
			return;
		}

		// With no open connection the queue is left intact for a later call.
		if (null == getConnection() || !getConnection().isOpen()) {
			return;
		}
		
		// messages without payload are acknowledged right away
		for (;;) {
			lastMessage.set(queue.poll());
			// Stops at the first message that has a payload, or when the queue is empty.
			if (null == lastMessage.get() || null != lastMessage.get().getPayload()) {
				break;
			}
			getHandler().onDelivered(this, lastMessage.get());
			lastMessage.set(null);
		}
		
		if (null == lastMessage.get()) {
			getLogger().log(Level.FINE, "{0} DEBUG no more elements", new Object[] { toString() });
			return;
		}

		// Set before the write so that later calls return early until finishSending clears it.
		sending.set(true);
		getConnection().write(lastMessage.get());
		sendDate = new Date();
		if (lastMessage.get().getId() > 0) {
			getLogger().log(Level.FINE, "{0} DEBUG send message id: {1}", new Object[] { toString(), lastMessage.get().getId() });
		}
	}

	public void resendLast() {
		// Waits one second on the calling thread, then writes the in-flight message again without
		// touching the queue or the sending flag. An interrupt restores the interrupt status and
		// skips the write.
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(1));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return;
		}
		getConnection().write(lastMessage.get());
	}
	
	/**
	 * Reports the in-flight message delivered and logs waits above 500 ms. It always clears the
	 * message and the sending flag, but does not start the next send itself.
	 */
	public void finishSending() {
		if (lastMessage.get() != null) {
			getHandler().onDelivered(this, lastMessage.get());
			long diff = new Date().getTime() - sendDate.getTime();
			if (diff > 500) {
				getLogger().log(Level.FINE, "{0} DEBUG long wait for ACK: {1} ms",
					new Object[] { toString(), diff });
			}
		}
		lastMessage.set(null);
		sending.set(false);
	}
	
	/**
	 * Called when a connection is established. It drops the in-flight message and every queued
	 * message without reporting them delivered, then notifies the consumption controller if one is
	 * set.
	 */
	public void onRestore() {
		lastMessage.set(null);
		sending.set(false);
		queue.clear();
		if (null != getMessageConsumptionController()) {
			getMessageConsumptionController().onRestore();
		}
	}
	
	@Override
	public void start() throws IDPConnectorException {
		super.start();
		readWhiteList(null);
	}

    @Override
    public void stop() throws IDPConnectorException {
        super.stop();
        // After the connection stops, any pending entering-delay tasks are cancelled with
        // interruption.
        edController.cancelAll();
    }

    @Override
	public void readWhiteList(Map <String, Object> source) {
		outHandler.readWhiteList(this, source);
	}
	
	@Override
	public boolean isWhiteList() {
		return true;
	}
	
	protected Serializable recToSurgard(ContactHistoryRec hr, int format, int receiver, int line, int prefix, int alertTs) {
		return SurgardV4Protocol.recToSurgard(hr, format, receiver, line, prefix, useAccountCode, alertTs);
	}
	
	protected Logger getLogger() {
		return logger;
	}
	
	/**
	 * Schedules a task that runs after enteringDelay seconds and sends two alarm records derived
	 * from sourceRec. The task is registered with edController under the record's object and area.
	 */
	private void addEnteringDelayTask(
            ContactHistoryRec sourceRec,
            IDPMessage m,
            RoutingProperties rp,
            IDPTranslationTable tt,
            int enteringDelay
    ) {
		try {
            // The executor is looked up by JNDI on every call; if the lookup or the scheduling
            // throws, the error is only logged, and the start record is neither queued nor
            // scheduled.
            ManagedScheduledExecutorService scheduledExecutorService =
                    (ManagedScheduledExecutorService)InitialContext.doLookup("java:comp/DefaultManagedScheduledExecutorService");

			ScheduledFuture<?> future = scheduledExecutorService.schedule(() -> {
                try {
                    getLogger().log(Level.INFO,
                            "{0}: start entering delay handling for oid = {1}, area = {2}, event code = {3}",
                            new Object[] { this, sourceRec.oid, sourceRec.partitionNum, sourceRec.eventCode }
                    );
                    IDPMessage[] messages = new IDPMessage[2];
                    // First record: the source reported with ALARM_POSSIBLE_CODE and alarm set,
                    // keeping the source's receive time.
                    ContactHistoryRec chr1381 = new ContactHistoryRec(sourceRec);
                    chr1381.eventCode = EnteringDelayController.ALARM_POSSIBLE_CODE;
                    chr1381.alarm = true;
                    chr1381.receiveDate = sourceRec.receiveDate;
                    messages[0] = new IDPMessage(m.getProducer(), chr1381, m.getSid());

                    ContactHistoryRec chr4531 = new ContactHistoryRec(sourceRec);
                    chr4531.eventCode = EnteringDelayController.NO_DISARMING_AT_TIME_CODE;
                    chr4531.alarm = true;
                    // Second record: NO_DISARMING_AT_TIME_CODE with alarm set, stamped with the
                    // time at which the delay expired.
                    chr4531.receiveDate = new Date();
                    messages[1] = new IDPMessage(m.getProducer(), chr4531, m.getSid());

                    // Passing checkDelay as false keeps these records from being delayed again;
                    // they are translated and queued like any other record before sendNext tries
                    // to write.
                    consumeInternal(messages, rp, tt, false);
                    sendNext();
                    getLogger().log(Level.INFO,
                            "{0}: successfully finish entering delay handling for oid = {1}, area = {2}, event code = {3}",
                            new Object[] { this, sourceRec.oid, sourceRec.partitionNum, sourceRec.eventCode }
                    );
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "{0}: handling entering delay failed: {1}",
                            new Object[] { this, t.getMessage() });
                } finally {
                    // Always clears the entry, even on failure, so that a later start event for
                    // the same object and area can be scheduled.
                    edController.remove(sourceRec.oid, sourceRec.partitionNum);
                }

            }, enteringDelay, TimeUnit.SECONDS);
            // Registered after scheduling; if the pair already has a task, edController does not
            // track this future.
            edController.submit(sourceRec.oid, sourceRec.partitionNum, future);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "{0}: failed to create entering delay handling task: {1}",
				new Object[] { this, e.getMessage() });
		}
	}
}
