/*
 * Watches a modem link for stalled AT replies and lost network registration, and reports each as
 * an alarm event through the connector's message handler, with an optional connector restart. A
 * timer calls checkTimeout, which measures the time since the values last stored with
 * setAtCommandTs and setNetRegTs against AT_COMMAND_TIMEOUT and switches each event on or off. A
 * failed flag per event makes the alarm and its later restore go out once per failure, with
 * repeats only under the every-time and restart actions.
 */
package ru.melnonor.idp.connector;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;

/**
 * This class holds state of modem connection. Also can use for emit AT command
 * success/failure event. 
 * 
 */
public abstract class IDPModemProtocolProcessor extends IDPBaseProtocolProcessor {
    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.IDPModemProtocolProcessor");
    
    /**
     * Diagnostic events for modem connection control are not used
     */
    public static final int MODEM_CONTROL_NONE = 0;
    /**
     * AT command success/failure event
     */
    public static final int MODEM_CONTROL_AT = 1;
    /**
     * Network registration and AT command success/failure events
     */
    public static final int MODEM_CONTROL_CREG = 2;
    
    /**
     * Values of FAILURE_ACTION: 0 sends the alarm only on the first failure, 1 repeats it once per
     * timeout period while the failure lasts, 2 repeats it and also restarts the connector in the
     * same check.
     */
    private static final int FAILURE_ACTION_ONLY_FIRST = 0;
    private static final int FAILURE_ACTION_EVERY_TIME = 1;
    private static final int FAILURE_ACTION_RESTART = 2;
    
    /**
     * Read from CONVERT_0xA_TO_0x0 for subclasses; this class does not use it.
     */
    protected int paramConvert0xAto0x0;
    private final int paramModemControl;
    private final int paramAreaNum;
    private final int paramZoneNum;
    
    /**
     * Object id used to build the surrogate IMEI for diag events
     */
    private final int paramOid;
    /**
     * AT_COMMAND_TIMEOUT in seconds; it is also the registration timeout and the minimum gap
     * between repeated alarms.
     */
    private final long paramAtTimeout;
    private final int paramAtEventCode;
    private final int paramNetEventCode;
    private final int paramFailureAction;
    
    private long imei;
    
    /**
     * checkTimeout measures from the first two, which only change through their setters; the Fail
     * timestamps hold when the last alarm of each kind was sent.
     */
    private Date atCommandTs;
    private Date netRegTs;
    private Date atCommandFailTs;
    private Date netRegFailTs;
    
    private final SessionChannelType channel;
    
    /**
     * True from the first alarm of a kind until the matching restore event is sent.
     */
    private boolean atFailed;
    private boolean netRegFailed;

    /**
     * Set by every alarm and cleared only after a successful stop and start, so with the restart
     * action a failed restart is tried again on later checks.
     */
    private boolean needReconnect;
    
    public IDPModemProtocolProcessor(IDPConnector connector, IDPDataSender sender, SessionChannelType channel) {
        super(connector, sender);
        
        this.channel = channel;

        // All timestamps start at construction time, so no alarm fires until a full timeout passes
        // without the setters being called.
        Date now = new Date();
        
        atCommandTs = now;
        netRegTs = now;
        atCommandFailTs = now;
        netRegFailTs = now;

        // Narrowed to int and used as the account code of every emitted event.
        paramOid = (int) connector.getLong("SIGNAL_OBJECT_ID", 9999L);
        paramModemControl = (int) connector.getLong("MODEM_CONTROL", MODEM_CONTROL_NONE);
        int paramPrefix = 0;
        try {
            imei = SurrogateImei.from4(paramOid, paramPrefix, "1");
        } catch(SurrogateImei.SurrogateImeiException ex) {
            // Events still go out with imei 0, and emitMessage then puts 0 in the record's oid.
            imei = 0;
            LOGGER.log(Level.SEVERE, null, ex);
        }
        paramAreaNum = (int)connector.getLong("AREA", 0L);
        paramZoneNum = (int)connector.getLong("ZONE", 0L);
        paramAtTimeout = connector.getLong("AT_COMMAND_TIMEOUT", 60L);
        paramAtEventCode = (int) connector.getLong("AT_COMMAND_EVENT", 354L);
        paramNetEventCode = (int) connector.getLong("NET_REG_EVENT", 353L);
        paramFailureAction = (int) connector.getLong("FAILURE_ACTION", FAILURE_ACTION_ONLY_FIRST);
        paramConvert0xAto0x0 = (int)connector.getLong("CONVERT_0xA_TO_0x0", 0);
    }

    /**
     * Called periodically by timer
     */
    @Override
    public void checkTimeout() {
        try {
            if(MODEM_CONTROL_NONE == paramModemControl) {
                return;
            }

            // CREG mode checks registration here and AT replies in the next block; AT mode checks
            // only AT replies.
            if(MODEM_CONTROL_CREG == paramModemControl) {
                if(isTimeoutExpired(getNetRegTs())) {
                    switchOnCregEvent();
                } else {
                    switchOffCregEvent();
                }
            }

            if(MODEM_CONTROL_AT == paramModemControl
               || MODEM_CONTROL_CREG == paramModemControl) {
                // Example: with timeout 60, if secondsBetween gives 70 the alarm is switched on;
                // once setAtCommandTs brings it under 60, the restore is sent.
                if(isTimeoutExpired(getAtCommandTs())) {
                    switchOnAtEvent();
                } else {
                    switchOffAtEvent();
                }
            }

            // Runs in the same pass as the alarm that set the flag, so the restart follows the
            // alarm immediately.
            if(needReconnect && FAILURE_ACTION_RESTART == paramFailureAction) {
                restartConnector();
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }
    
    private boolean isTimeoutExpired(Date from) {
        return (Utils.secondsBetween(new Date(), from) >= paramAtTimeout);        
    }
    
    private void switchOnCregEvent() {
        // Repeat alarm: with action 1 or 2, at most one per timeout period counted from the last
        // alarm; with action 0, nothing more until a restore clears the flag.
        if(netRegFailed) {
            // repeated failure: only for every-time and restart actions
            if((FAILURE_ACTION_EVERY_TIME == paramFailureAction
                || FAILURE_ACTION_RESTART == paramFailureAction)
                && Utils.secondsBetween(new Date(), netRegFailTs) >= paramAtTimeout) {
                
                emitMessage(imei, paramOid, paramNetEventCode, true, paramAreaNum, paramZoneNum);
                netRegFailTs = new Date();
                needReconnect = true;
            }
        } else {
            // any failure action
            emitMessage(imei, paramOid, paramNetEventCode, true, paramAreaNum, paramZoneNum);
            netRegFailed = true;
            netRegFailTs = new Date();
            needReconnect = true;
        }

    }
    
    /**
     * Sends the restore event only while an alarm is outstanding.
     */
    private void switchOffCregEvent() {
        if(netRegFailed) {
            netRegFailed = false;
            emitMessage(imei, paramOid, paramNetEventCode, false, paramAreaNum, paramZoneNum);
        }
    }
    
    private void switchOnAtEvent() {
        if(atFailed) {
            // repeated failure: only for every-time and restart actions
            if((FAILURE_ACTION_EVERY_TIME == paramFailureAction
                || FAILURE_ACTION_RESTART == paramFailureAction)
                && Utils.secondsBetween(new Date(), atCommandFailTs) >= paramAtTimeout) {

                emitMessage(imei, paramOid, paramAtEventCode, true, paramAreaNum, paramZoneNum);
                atCommandFailTs = new Date();
                needReconnect = true;
            }
        } else {
            // any failure action
            emitMessage(imei, paramOid, paramAtEventCode, true, paramAreaNum, paramZoneNum);
            atFailed = true;
            atCommandFailTs = new Date();
            needReconnect = true;
        }
    }
    
    private void switchOffAtEvent() {
        if(atFailed) {
            atFailed = false;
            emitMessage(imei, paramOid, paramAtEventCode, false, paramAreaNum, paramZoneNum);
        }
    }

    public int getModemControl() {
        return paramModemControl;
    }
    
    public void setAtCommandTs(Date atCommandTs) {
        this.atCommandTs = atCommandTs;
    }

    public Date getAtCommandTs() {
        return atCommandTs;
    }

    public void setNetRegTs(Date netRegTs) {
        this.netRegTs = netRegTs;
    }

    public Date getNetRegTs() {
        return netRegTs;
    }
    
    /**
     * Wraps one event in a throwaway session with a random UUID and offline-timeout checking off;
     * the session is closed in finally, so open and close stay paired even when delivery throws.
     */
    private void emitMessage(long imei, int oid, int code, boolean alarm, int area, int zone) {
        SessionProps props = new SessionProps();
        props.setCheckOfflineTimeout(false);
        String sessionId = UUID.randomUUID().toString();
        ObjIdent ident = new ObjIdent(imei, oid);
        
        IDPMessageHandler handler = getConnector().getHandler();
        
        handler.onSessionOpened(getConnector(), sessionId, ident, props);
        
        try {
            ContactHistoryRec hr = new ContactHistoryRec();
            hr.oid = 0L == imei ? 0L : Obj.extIdFromIMEI(imei);
            hr.accountCode = oid;
            hr.alarm = alarm;
            hr.eventCode = code;
            hr.zoneNum = zone;
            hr.partitionNum = area;
            hr.date = new Date();
            hr.imei = imei;
            hr.receiveDate = new Date();
            hr.channel = channel.getValue();
            
            IDPMessage[] messages = new IDPMessage[1];
            messages[0] = new IDPMessage(getConnector(), hr, sessionId);
            
            getConnector().getHandler().onMessages(getConnector(), sessionId, imei, messages);
        } catch(IDPMessageHandlerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } finally {
            getConnector().getHandler().onSessionClosed(getConnector(), sessionId, ident, props);
        }
    }

    /**
     * True when the reply contains a mode,status pair with mode 0, 1 or 2 and status 1 or 5, with
     * or without a space after the comma; "+CREG: 0,5" gives true, "+CREG: 0,2" false.
     */
    public boolean isNetRegPresent(String creg) {
        return creg.contains("0,1") || creg.contains("0, 1") ||
               creg.contains("0,5") || creg.contains("0, 5") ||
                creg.contains("1,1") || creg.contains("1, 1") ||
               creg.contains("1,5") || creg.contains("1, 5") ||
                creg.contains("2,1") || creg.contains("2, 1") ||
               creg.contains("2,5") || creg.contains("2, 5");
    }

    /**
     * If stop or start fails, the error is logged and needReconnect stays set.
     */
    private void restartConnector() {
        try {
            getConnector().stop();
            getConnector().start();
            needReconnect = false;
        } catch(IDPConnectorException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

}
