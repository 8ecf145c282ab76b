/*
 * Per-connection state shared by the TCP connectors: a random UUID session id, the time of last
 * activity, an optional IMEI, and two volatile flags. updateTs records activity and clears
 * pingSent, which the client connector sets once it asks for a ping. checkTimedout compares ts
 * with a given time and caches the verdict for isTimedout. isBlackListed asks BalanceController
 * only once an IMEI has been set.
 */
package ru.melnonor.idp.connector.tcp;

import java.util.Date;
import java.util.UUID;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.controllers.BalanceController;
import ru.melnonor.idp.server.Utils;

public class IDPTcpConnectionDescriptor {

    private Date ts;
    protected final Connection peer;
    private final String sid;
    private Long imei;
    private volatile boolean timedout;

    /**
     * Флаг отправленного пинга; сбрасывается при обновлении времени активности.
     */
    private volatile boolean pingSent;

    public IDPTcpConnectionDescriptor(Connection peer) {
        this.ts = new Date();
        this.peer = peer;
        this.sid = UUID.randomUUID().toString();
    }

    public String getSid() {
        return sid;
    }

    public Date getTs() {
        return ts;
    }

    public void updateTs() {
        this.ts = new Date();
        this.pingSent = false;
    }

    public Connection getPeer() {
        return peer;
    }

    public boolean isPingSent() {
        return pingSent;
    }

    public void setPingSent() {
        this.pingSent = true;
    }

    // момент попадания в список таймаутных определяется при следующей проверке    
    public boolean checkTimedout(Date now, int timeout) {
        // Strictly greater than the limit. With timeout 60, a ts 65 seconds before now gives true,
        // and exactly 60 seconds gives false.
        this.timedout = Utils.secondsBetween(ts, now) > timeout;
        return timedout;
    }

    // попадание в список таймаутных определяется при следующей проверке
    public boolean isTimedout() {
        return this.timedout;
    }

    public boolean isBlackListed() {
        // A null IMEI short-circuits to false without calling BalanceController.
        return (null != imei && BalanceController.isBlackListed(imei));
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public Long getImei() {
        return imei;
    }
}
