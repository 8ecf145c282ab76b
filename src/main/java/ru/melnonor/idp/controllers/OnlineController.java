/*
 * Keeps one alarm timer per IMEI. setTimer replaces any earlier timer and schedules a task that
 * emits an alarm through the connector's handler after the timeout in seconds, unless the
 * connector is stopped or the device has open sessions. A firing task acts only if the map still
 * holds its own record, so dropTimer or a later setTimer cancels the alarm. Alarms go through the
 * bean's business proxy so each runs in a new transaction.
 */
package ru.melnonor.idp.controllers;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.concurrent.ManagedThreadFactory;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.facades.SessionFacade;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.protocol.contact5.AcidEncoder;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;

// таймеры по imei: по истечении формируется тревожное сообщение, если нет открытых сессий
@Singleton
@LocalBean
public class OnlineController {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.OnlineController");

    @Resource
    private ManagedThreadFactory factory;
    @Resource
    private SessionContext context;
    private ScheduledThreadPoolExecutor executor;
    
    /**
     * Null until init runs; concurrent because timer tasks remove entries from pool threads.
     */
    private Map<Long, OnlineControlRec> timers = null;
    
    @EJB
    private SessionFacade sessionFacade;

    @PostConstruct
    public void init() {
        timers = new ConcurrentHashMap<>();
        // 100 core threads, all made by the container's managed thread factory.
        executor = new ScheduledThreadPoolExecutor(100, factory);
    }

    @PreDestroy
    public void destroy() {
        // By default ScheduledThreadPoolExecutor still runs delayed tasks that were already queued
        // at shutdown.
        executor.shutdown();
    }
    
    public void setTimer(long imei, int accountCode, IDPConnector connector, long timeout, AcidEncoder.AcidCode code) {
        // Cancels and forgets any earlier timer for this IMEI first.
        dropTimer(imei);
        // Calling through the business proxy rather than this lets the container apply
        // REQUIRES_NEW to emitAlarmMessage.
        final OnlineController proxy = context.getBusinessObject(OnlineController.class);
        // The one-element holder lets the task read the record that wraps its own future. The lock
        // makes the task wait until rec[0] is assigned, even when a zero timeout fires it at once.
        final OnlineControlRec[] rec = new OnlineControlRec[1];
        synchronized (rec) {
            rec[0] = new OnlineControlRec(imei, accountCode, connector, code, executor.schedule(() -> {
                // A missing or replaced entry means the timer was dropped after it fired, so no alarm is sent.
                OnlineControlRec r;
                synchronized (rec) {
                    r = rec[0];
                }
                if (timers.get(imei) != r) {
                    return;
                }
                proxy.emitAlarmMessage(r);
                // The two-argument remove deletes the entry only if it still maps to this record,
                // so a newer timer stays in place.
                timers.remove(imei, r);
            }, timeout, TimeUnit.SECONDS));
            // Stored inside the lock, so the task cannot check the map before its own entry is
            // there.
            timers.put(imei, rec[0]);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void emitAlarmMessage(OnlineControlRec r) {
        if (!r.getConnector().isStarted()) {
            logger.log(Level.WARNING, "{0}: unable to emit message for imei: {1} due to stopped connector", new Object[]{r.getConnector(), String.valueOf(r.getImei())});
            return;
        }
        // An open session for the IMEI means the device is online, so no alarm is raised.
        int openedSessionsCount = sessionFacade.getOpenedSessionsCount(r.getImei());
        if (openedSessionsCount > 0) {
            logger.log(Level.WARNING, "{0}: opened sessions count for imei: {1} is {2}. skip emitting alarm message ", new Object[]{r.getConnector(), String.valueOf(r.getImei()), openedSessionsCount});
            return;
        }
        // Builds one contact record with the timer's alarm flag and event code, dated now, on the
        // system channel.
        IDPMessage[] messages = new IDPMessage[1];
        ContactHistoryRec hr = new ContactHistoryRec();
        hr.oid = Obj.extIdFromIMEI(r.getImei());
        hr.accountCode = r.getAccountCode();
        hr.alarm = r.getCode().alarm;
        hr.eventCode = r.getCode().code;
        hr.imei = r.getImei();
        hr.date = new Date();
        hr.receiveDate = new Date();
        hr.channel = SessionChannelType.SYSTEM.getValue();
        // A fresh session id makes the alarm its own session.
        String sid = DeviceSession.genSid();
        messages[0] = new IDPMessage(r.getConnector(), hr, sid);
        messages[0].setImei(r.getImei());
        logger.log(Level.WARNING, "{0}: emit message for imei: {1}, {2}, {3}", new Object[]{r.getConnector(), String.valueOf(r.getImei()), hr.toAcid(false), messages[0]});        
        SessionProps props = new SessionProps();
        props.setCheckOfflineTimeout(false);
        // The handler gets open, messages and close in that order. Close still runs when
        // onMessages throws IDPMessageHandlerException, which is only logged.
        r.getConnector().getHandler().onSessionOpened(r.getConnector(), sid, new ObjIdent(r.getImei(), r.getAccountCode()), props);
        try {
            r.getConnector().getHandler().onMessages(r.getConnector(), sid, r.getImei(), messages);
        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        r.getConnector().getHandler().onSessionClosed(r.getConnector(), sid, new ObjIdent(r.getImei(), r.getAccountCode()), props);        
    }

    public void dropTimer(long imei) {
        // Removing first means a task that checks the map after this point emits nothing.
        OnlineControlRec r = timers.remove(imei);
        if (null == r) {
            return;
        }
        // cancel(true) also interrupts the task if it is already running.
        r.getTimer().cancel(true);
    }
    
}
