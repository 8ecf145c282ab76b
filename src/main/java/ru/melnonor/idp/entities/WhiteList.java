/*
 * Maps a row of white_list, which ties a device IMEI to a connector and records a short white
 * value for that pair. The embedded WhiteListPK of imei and connector id is the row's identity,
 * and equals and hashCode defer to it. The connector_id column is shared by that key and the
 * many-to-one Connector link, with the key as its only writer; the named queries filter on imei,
 * connector id or the white value.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "white_list")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "WhiteList.findAll", query = "SELECT w FROM WhiteList w"),
    @NamedQuery(name = "WhiteList.findByImei", query = "SELECT w FROM WhiteList w WHERE w.whiteListPK.imei = :imei"),
    @NamedQuery(name = "WhiteList.findByConnectorId", query = "SELECT w FROM WhiteList w WHERE w.whiteListPK.connectorId = :connectorId"),
    @NamedQuery(name = "WhiteList.findByWhite", query = "SELECT w FROM WhiteList w WHERE w.white = :white")})
public class WhiteList implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected WhiteListPK whiteListPK;
    // A primitive short, so it is never null and stays 0 when a constructor that omits it is used.
    @Basic(optional = false)
    @NotNull
    @Column(name = "white")
    private short white;
    // Read-only join: connector_id is written from whiteListPK.connectorId, so pointing connector
    // at another Connector without changing the key leaves the stored column as it was.
    @JoinColumn(name = "connector_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Connector connector;

    public WhiteList() {
    }

    public WhiteList(WhiteListPK whiteListPK) {
        this.whiteListPK = whiteListPK;
    }

    public WhiteList(WhiteListPK whiteListPK, short white) {
        this.whiteListPK = whiteListPK;
        this.white = white;
    }

    // Builds the key from its two parts; white stays 0 and connector stays null until set.
    public WhiteList(long imei, int connectorId) {
        this.whiteListPK = new WhiteListPK(imei, connectorId);
    }

    public WhiteListPK getWhiteListPK() {
        return whiteListPK;
    }

    public void setWhiteListPK(WhiteListPK whiteListPK) {
        this.whiteListPK = whiteListPK;
    }

    public short getWhite() {
        return white;
    }

    public void setWhite(short white) {
        this.white = white;
    }

    public Connector getConnector() {
        return connector;
    }

    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (whiteListPK != null ? whiteListPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof WhiteList)) {
            return false;
        }
        WhiteList other = (WhiteList) object;
        // Compares keys through WhiteListPK.equals, and instances with null keys on both sides are
        // equal.
        if ((this.whiteListPK == null && other.whiteListPK != null) || (this.whiteListPK != null && !this.whiteListPK.equals(other.whiteListPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.WhiteList[ whiteListPK=" + whiteListPK + " ]";
    }
    
}
