/*
 * Composite key made of year, month and object id, embedded in an entity as its id; all three
 * columns are required, and the fields are set only through the constructor or by the persistence
 * provider.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a monthly aggregation row of one object.
 */
@Embeddable
public class AggregationPK implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "year")
    private short year;
    @Basic(optional = false)
    @Column(name = "month")
    private short month;
    @Basic(optional = false)
    @Column(name = "object_id")
    private int objectId;

    public AggregationPK() {
    }

    /**
     * Values are stored as given with no range check, so a month of 0 or 13 is accepted.
     */
    public AggregationPK(short year, short month, int objectId) {
        this.year = year;
        this.month = month;
        this.objectId = objectId;
    }

    public short getYear() {
        return year;
    }

    public short getMonth() {
        return month;
    }

    public int getObjectId() {
        return objectId;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the three values, giving the same result for keys that are equal by
        // equals.
        return Objects.hash(year, month, objectId);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AggregationPK)) {
            return false;
        }
        AggregationPK other = (AggregationPK) object;
        // Objects.equals on boxed primitives compares values, the same as == would here.
        return Objects.equals(year, other.year)
                && Objects.equals(month, other.month)
                && Objects.equals(objectId, other.objectId);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.AggregationPK[ year=" + year + ", month=" + month + ", objectId=" + objectId + " ]";
    }
}
