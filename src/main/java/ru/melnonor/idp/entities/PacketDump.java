/*
 * JPA entity for one stored packet, holding a required timestamp, a binary payload and the
 * required session it arrived in, joined on the session's uuid. It also carries DumpInfo, a plain
 * holder class, and a route key that is never stored. Equality and hash code use the generated id.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Принятый пакет: сериализованное содержимое сообщения в рамках сессии устройства.
 * routeTablePK is not stored; restore queries set it to tell which route the dump is replayed on.
 */
@Entity
@Table(name = "packet_dumps")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "PacketDump.findAll", query = "SELECT p FROM PacketDump p")})
public class PacketDump implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One dump_info row: the device time and type of the dump with the same id.
     */
    public static class DumpInfo implements Serializable {
        /**
         * DumpInfo is not an entity: its fields are public, and only its constructor sets them
         * here.
         */
        public Long id;
        public Long imei;
        public Date deviceTs;
        public int dumpType;

        public DumpInfo(Long id, Long imei, Date deviceTs, int dumpType) {
            this.id = id;
            this.imei = imei;
            this.deviceTs = deviceTs;
            this.dumpType = dumpType;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Long id;
    @Basic(optional = false)
    @Column(name = "dump_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dumpTs;
    // @Lob maps the array to a large binary column; the getter returns the entity's own array, so
    // changes to that array reach the entity.
    @Lob
    @Column(name = "payload")
    private byte[] payload;
    // Joined on the session's uuid column rather than its id, and optional = false makes the
    // session required.
    @JoinColumn(name = "session_uuid", referencedColumnName = "uuid")
    @ManyToOne(optional = false)
    private Session session;
    // Not part of equals or hashCode; it is null on every dump loaded from the table until a
    // caller sets it.
    @Transient
    private RouteTablePK routeTablePK;

    public PacketDump() {
    }

    public PacketDump(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDumpTs() {
        return dumpTs;
    }

    public void setDumpTs(Date dumpTs) {
        this.dumpTs = dumpTs;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public RouteTablePK getRouteTablePK() {
        return routeTablePK;
    }

    public void setRouteTablePK(RouteTablePK routeTablePK) {
        this.routeTablePK = routeTablePK;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PacketDump)) {
            return false;
        }
        PacketDump other = (PacketDump) object;
        // Null ids compare equal, so any two unsaved dumps are equal.
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.PacketDump[ id=" + id + " ]";
    }
}
