/*
 * Holds one pending alarm timer as a record that cannot be changed. It keeps the device IMEI and
 * account code, the connector and alarm code the alarm is emitted with, the scheduled task that
 * fires it, and its creation time.
 */
package ru.melnonor.idp.controllers;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.protocol.contact5.AcidEncoder;

public class OnlineControlRec {
    private final long imei;
    private final int accountCode;
    private final IDPConnector connector;
    private final AcidEncoder.AcidCode code;
    private final Date ts;
    /**
     * Cancelling this future stops the alarm if it has not fired yet.
     */
    private final ScheduledFuture timer;

    public OnlineControlRec(long imei, int accountCode, IDPConnector connector, AcidEncoder.AcidCode code, ScheduledFuture timer) {
        this.imei = imei;
        this.accountCode = accountCode;
        this.connector = connector;
        this.code = code;
        this.timer = timer;
        // The timestamp marks when the record was built, not when the timer fires.
        this.ts = new Date();
    }        

    public long getImei() {
        return imei;
    }

    public int getAccountCode() {
        return accountCode;
    }

    public IDPConnector getConnector() {
        return connector;
    }

    public Date getTs() {
        return ts;
    }

    public ScheduledFuture getTimer() {
        return timer;
    }

    public AcidEncoder.AcidCode getCode() {
        return code;
    }
    
}
