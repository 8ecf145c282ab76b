/*
 * Entity for the sessions table: one connection of a tracked object through a connector, keyed by
 * a string UUID and stamped with connect and disconnect times. The imei and connector_id columns
 * are each mapped twice, once as a writable relationship to Obj or Connector and once as a
 * read-only raw value. Writes therefore go through setImei and setConnectorId, while getObjImei
 * and getIdConnector expose the stored numbers. Equality and hashing use the uuid only.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "sessions")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "Session.findAll", query = "SELECT s FROM Session s"),
        @NamedQuery(name = "Session.findById", query = "SELECT s FROM Session s WHERE s.uuid = :uuid"),
        @NamedQuery(name = "Session.findByConnectedAt", query = "SELECT s FROM Session s WHERE s.connectedAt = :connectedAt"),
        @NamedQuery(name = "Session.findByDisconnectedAt", query = "SELECT s FROM Session s WHERE s.disconnectedAt = :disconnectedAt") })
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "uuid")
    private String uuid;
    // This is the required start time; with a Bean Validation provider active, persisting a
    // session whose connectedAt is null fails validation.
    @Basic(optional = false)
    @NotNull
    @Column(name = "connected_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date connectedAt;
    // Unlike connectedAt this is nullable, so a row can be stored before an end time exists.
    @Column(name = "disconnected_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date disconnectedAt;
    @JoinColumn(name = "connector_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private Connector connectorId;
    @JoinColumn(name = "imei", referencedColumnName = "imei")
    @ManyToOne(optional = false)
    private Obj imei;
    // This is a read-only copy of the imei column. setObjImei changes only this field in memory
    // and is never written back, and on a newly built session it stays null until the row is read
    // back.
    @Column(name = "imei", insertable = false, updatable = false)
    private Long objImei;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "session")
    private Collection<PacketDump> packetDumpCollection;
    // The same arrangement applies to connector_id: the field is filled from the row on load and
    // ignored on insert and update.
    @Column(name = "connector_id", insertable = false, updatable = false)
    private Integer idConnector;

    // Each instance built this way gets a fresh random UUID, so it has its identity before it is
    // persisted and can be compared or put in a set at once.
    public Session() {
        uuid = UUID.randomUUID().toString();
    }

    public Session(String uuid) {
        this.uuid = uuid;
    }

    public Session(String uuid, Date connectedAt) {
        this.uuid = uuid;
        this.connectedAt = connectedAt;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getConnectedAt() {
        return connectedAt;
    }

    public void setConnectedAt(Date connectedAt) {
        this.connectedAt = connectedAt;
    }

    public Date getDisconnectedAt() {
        return disconnectedAt;
    }

    public void setDisconnectedAt(Date disconnectedAt) {
        this.disconnectedAt = disconnectedAt;
    }

    public Connector getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(Connector connectorId) {
        this.connectorId = connectorId;
    }

    public Obj getImei() {
        return imei;
    }

    public void setImei(Obj imei) {
        this.imei = imei;
    }

    public Long getObjImei() {
        return objImei;
    }

    public void setObjImei(Long objImei) {
        this.objImei = objImei;
    }

    @XmlTransient
    public Integer getIdConnector() {
        return idConnector;
    }

    public void setIdConnector(Integer idConnector) {
        this.idConnector = idConnector;
    }

    @XmlTransient
    public Collection<PacketDump> getPacketDumpCollection() {
        return packetDumpCollection;
    }

    public void setPacketDumpCollection(Collection<PacketDump> packetDumpCollection) {
        this.packetDumpCollection = packetDumpCollection;
    }

    @Override
    public int hashCode() {
        // The hash is seeded with 7 and multiplied by 13; a null uuid gives 13 * 7 + 0 = 91.
        int hash = 7;
        hash = 13 * hash + Objects.hashCode(this.uuid);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact classes are compared, so an instance of a subclass of Session is never equal to a
        // plain Session.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Session other = (Session) obj;
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.dbcontroller.entities.Session[ id=" + uuid + " ]";
    }
    
}
