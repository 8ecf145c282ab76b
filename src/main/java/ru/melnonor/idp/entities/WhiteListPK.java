/*
 * Composite key of a white_list row, an IMEI held as a long plus an integer connector id;
 * WhiteList embeds it for identity.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

@Embeddable
public class WhiteListPK implements Serializable {
    @Basic(optional = false)
    @NotNull
    @Column(name = "imei")
    private long imei;
    @Basic(optional = false)
    @NotNull
    @Column(name = "connector_id")
    private int connectorId;

    public WhiteListPK() {
    }

    public WhiteListPK(long imei, int connectorId) {
        this.imei = imei;
        this.connectorId = connectorId;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(int connectorId) {
        this.connectorId = connectorId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The cast keeps only the low 32 bits of imei before connectorId is added; for imei
        // 4294967301 (2^32 + 5) and connectorId 3 the hash is 5 + 3 = 8, the same as for imei 5.
        hash += (int) imei;
        hash += (int) connectorId;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof WhiteListPK)) {
            return false;
        }
        WhiteListPK other = (WhiteListPK) object;
        // Both fields are primitives, so plain != comparison covers every case and no null check
        // is needed.
        if (this.imei != other.imei) {
            return false;
        }
        if (this.connectorId != other.connectorId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.WhiteListPK[ imei=" + imei + ", connectorId=" + connectorId + " ]";
    }
    
}
