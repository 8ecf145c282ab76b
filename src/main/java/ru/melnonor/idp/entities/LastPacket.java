/*
 * Stores, for each pair of sender id and recipient id, the id of the last packet passed between
 * them. The pair is the composite key in LastPacketPK, which alone decides equality and hashing;
 * packetId is the only other mapped data. Named queries look rows up by either side of the pair or
 * by packet id.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Идентификатор последнего пакета для пары отправитель-получатель.
 */
@Entity
@Table(name = "last_packets")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "LastPacket.findAll", query = "SELECT l FROM LastPacket l")
        , @NamedQuery(name = "LastPacket.findByFromId", query = "SELECT l FROM LastPacket l WHERE l.lastPacketPK.fromId = :fromId")
        , @NamedQuery(name = "LastPacket.findByToId", query = "SELECT l FROM LastPacket l WHERE l.lastPacketPK.toId = :toId")
        , @NamedQuery(name = "LastPacket.findByPacketId", query = "SELECT l FROM LastPacket l WHERE l.packetId = :packetId")})
public class LastPacket implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    protected LastPacketPK lastPacketPK;

    @Basic(optional = false)
    @Column(name = "packet_id")
    private long packetId;

    public LastPacket() {
    }

    public LastPacket(LastPacketPK lastPacketPK) {
        this.lastPacketPK = lastPacketPK;
    }

    public LastPacket(LastPacketPK lastPacketPK, long packetId) {
        this.lastPacketPK = lastPacketPK;
        this.packetId = packetId;
    }

    // Creates the key from the two ids and leaves packetId at 0 until it is set.
    public LastPacket(int fromId, int toId) {
        this.lastPacketPK = new LastPacketPK(fromId, toId);
    }

    public LastPacketPK getLastPacketPK() {
        return lastPacketPK;
    }

    public void setLastPacketPK(LastPacketPK lastPacketPK) {
        this.lastPacketPK = lastPacketPK;
    }

    public long getPacketId() {
        return packetId;
    }

    public void setPacketId(long packetId) {
        this.packetId = packetId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash comes from the key only; a null key gives 0.
        hash += (lastPacketPK != null ? lastPacketPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof LastPacket)) {
            return false;
        }
        LastPacket other = (LastPacket) object;
        // Equal when both keys are null or the keys are equal.
        if ((this.lastPacketPK == null && other.lastPacketPK != null) || (this.lastPacketPK != null && !this.lastPacketPK.equals(other.lastPacketPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.LastPacket[ lastPacketPK=" + lastPacketPK + " ]";
    }

}
