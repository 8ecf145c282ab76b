/*
 * Maps one row of the client_statistics table: a string value stored under a composite key of
 * client id, day timestamp and statistic key, held in a ClientStatisticPK. Identity, hashing and
 * equality all go through that embedded key. Two instances with equal keys count as the same row
 * whatever values they carry, so the value can change without changing identity.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "client_statistics")
@XmlRootElement
@NamedQueries({
                  // Returns every statistic row with no filter and no ordering.
                  @NamedQuery(name = "ClientStatistic.findAll", query = "SELECT c FROM ClientStatistic c")
              })
public class ClientStatistic implements Serializable {
    private static final long serialVersionUID = 1L;

    // The three key columns live in ClientStatisticPK, so changing any of client, day or key
    // addresses a different row.
    @EmbeddedId
    protected ClientStatisticPK clientStatisticPK;
    // Bean Validation caps the value at 255 characters; it has no NotNull, so a key may exist with
    // a null value.
    @Size(max = 255)
    @Column(name = "statistic_value")
    private String statisticValue;

    // No-argument constructor for JPA; it leaves the key null until it is set or loaded.
    public ClientStatistic() {
    }

    public ClientStatistic(ClientStatisticPK clientStatisticPK) {
        this.clientStatisticPK = clientStatisticPK;
    }

    // Builds the key from its parts; for example (7, someDay, "k") yields a key with clientId 7,
    // that day timestamp and key "k".
    public ClientStatistic(int clientId, Date dayTs, String statisticKey) {
        this.clientStatisticPK = new ClientStatisticPK(clientId, dayTs, statisticKey);
    }

    public ClientStatisticPK getClientStatisticPK() {
        return clientStatisticPK;
    }

    public void setClientStatisticPK(ClientStatisticPK clientStatisticPK) {
        this.clientStatisticPK = clientStatisticPK;
    }

    public String getStatisticValue() {
        return statisticValue;
    }

    public void setStatisticValue(String statisticValue) {
        this.statisticValue = statisticValue;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only the key feeds the hash, so updating the value leaves the hash unchanged; a null key
        // hashes to 0.
        hash += (clientStatisticPK != null ? clientStatisticPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ClientStatistic)) {
            return false;
        }
        ClientStatistic other = (ClientStatistic) object;
        // Two statistics whose keys are both null compare equal; otherwise the result is the key's
        // own equals.
        if ((this.clientStatisticPK == null && other.clientStatisticPK != null) || (this.clientStatisticPK != null && !this.clientStatisticPK.equals(other.clientStatisticPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, not the value.
        return "entities.ClientStatistic[ clientStatisticPK=" + clientStatisticPK + " ]";
    }

}
