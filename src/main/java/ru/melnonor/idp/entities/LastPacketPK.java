/*
 * Embeddable composite key made of two int connector ids, compared field by field.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of last_packets: sender and receiver connector ids.
 */
@Embeddable
public class LastPacketPK implements Serializable {
    /**
     * Both ids are primitive ints, so the no-argument constructor leaves each at 0.
     */
    @Basic(optional = false)
    @Column(name = "from_id")
    private int fromId;
    @Basic(optional = false)
    @Column(name = "to_id")
    private int toId;

    public LastPacketPK() {
    }

    public LastPacketPK(int fromId, int toId) {
        this.fromId = fromId;
        this.toId = toId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2) hashes to 33, and so does (0, 33); equals then tells them apart by
        // comparing both fields.
        return 31 * fromId + toId;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LastPacketPK)) {
            return false;
        }
        LastPacketPK other = (LastPacketPK) object;
        return this.fromId == other.fromId && this.toId == other.toId;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.LastPacketPK[ fromId=" + fromId + ", toId=" + toId + " ]";
    }
}
