/*
 * Composite primary key embedded in ClientStatistic, made of a client id, a timestamp column and a
 * statistic key. All three are required columns. The equals and hashCode pair compares every part,
 * and JPA uses them to match persisted rows to their key.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Embeddable
public class ClientStatisticPK implements Serializable {

    /**
     * A primitive int, so an unset id reads as 0 rather than null.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "client_id")
    private int clientId;
    @Basic(optional = false)
    @NotNull
    @Column(name = "day_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dayTs;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1,
          max = 255)
    @Column(name = "statistic_key")
    private String statisticKey;

    /**
     * No-argument constructor required by JPA; every field starts at its default (0 or null).
     */
    public ClientStatisticPK() {
    }

    public ClientStatisticPK(int clientId, Date dayTs, String statisticKey) {
        this.clientId = clientId;
        this.dayTs = dayTs;
        this.statisticKey = statisticKey;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public Date getDayTs() {
        return dayTs;
    }

    public void setDayTs(Date dayTs) {
        this.dayTs = dayTs;
    }

    public String getStatisticKey() {
        return statisticKey;
    }

    public void setStatisticKey(String statisticKey) {
        this.statisticKey = statisticKey;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is a plain sum of the parts' hashes, wrapping on int overflow; for example
        // clientId 5 with null dayTs and null key hashes to 5.
        hash += (int) clientId;
        hash += (dayTs != null ? dayTs.hashCode() : 0);
        hash += (statisticKey != null ? statisticKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ClientStatisticPK)) {
            return false;
        }
        ClientStatisticPK other = (ClientStatisticPK) object;
        // The cheap primitive comparison runs first, so keys for different clients fail before any
        // Date or String work.
        if (this.clientId != other.clientId) {
            return false;
        }
        // Null-aware comparison: two null timestamps match, and Date.equals compares millisecond
        // values.
        if ((this.dayTs == null && other.dayTs != null) || (this.dayTs != null && !this.dayTs.equals(other.dayTs))) {
            return false;
        }
        // The same null-aware rule applies to the statistic key, compared case-sensitively.
        if ((this.statisticKey == null && other.statisticKey != null) || (this.statisticKey != null && !this.statisticKey.equals(other.statisticKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "entities.ClientStatisticPK[ clientId=" + clientId + ", dayTs=" + dayTs + ", statisticKey=" + statisticKey + " ]";
    }

}
