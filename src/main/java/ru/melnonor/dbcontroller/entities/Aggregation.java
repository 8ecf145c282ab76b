/*
 * JPA entity for rows of the aggregations table, each identified by an embedded key built from
 * year, month and object id. It carries three Double values and six Integer counts per key.
 * Equality and hashing rest on the key alone, so two instances with the same key compare equal
 * whatever their other values. XmlRootElement lets JAXB marshal an instance as a top-level
 * element.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "aggregations")
@XmlRootElement
public class Aggregation implements Serializable 
{
    private static final long serialVersionUID = 1L;
    /**
     * Composite key; hashCode and equals depend only on this field.
     */
    @EmbeddedId
    protected AggregationPK aggregationPK;
    /**
     * Wrapper types let a NULL column load as null rather than 0, so callers must handle null
     * before unboxing.
     */
    @Column(name = "run")
    private Double run;
    @Column(name = "runtime")
    private Double runtime;
    @Column(name = "parktime")
    private Double parktime;
    @Column(name = "e60")
    private Integer e60;
    @Column(name = "e90")
    private Integer e90;
    @Column(name = "e110")
    private Integer e110;
    @Column(name = "e130")
    private Integer e130;
    @Column(name = "acc")
    private Integer acc;
    @Column(name = "inh")
    private Integer inh;

    /**
     * No-argument constructor required by JPA; the key stays null until it is set.
     */
    public Aggregation() {
    }

    public Aggregation(AggregationPK aggregationPK) {
        this.aggregationPK = aggregationPK;
    }

    /**
     * Builds the key from its parts; the counts stay null until they are set.
     */
    public Aggregation(short year, short month, int objectId) {
        this.aggregationPK = new AggregationPK(year, month, objectId);
    }

    public AggregationPK getAggregationPK() {
        return aggregationPK;
    }

    public void setAggregationPK(AggregationPK aggregationPK) {
        this.aggregationPK = aggregationPK;
    }

    public Double getRun() {
        return run;
    }

    public void setRun(Double run) {
        this.run = run;
    }

    public Double getRuntime() {
        return runtime;
    }

    public void setRuntime(Double runtime) {
        this.runtime = runtime;
    }

    public Double getParktime() {
        return parktime;
    }

    public void setParktime(Double parktime) {
        this.parktime = parktime;
    }

    public Integer getE60() {
        return e60;
    }

    public void setE60(Integer e60) {
        this.e60 = e60;
    }

    public Integer getE90() {
        return e90;
    }

    public void setE90(Integer e90) {
        this.e90 = e90;
    }

    public Integer getE110() {
        return e110;
    }

    public void setE110(Integer e110) {
        this.e110 = e110;
    }

    public Integer getE130() {
        return e130;
    }

    public void setE130(Integer e130) {
        this.e130 = e130;
    }

    public Integer getAcc() {
        return acc;
    }

    public void setAcc(Integer acc) {
        this.acc = acc;
    }

    public Integer getInh() {
        return inh;
    }

    public void setInh(Integer inh) {
        this.inh = inh;
    }

    @Override
    public int hashCode() {
        // The hash is the key's hash, or 0 while the key is unset, which agrees with equals
        // comparing only keys.
        int hash = 0;
        hash += (aggregationPK != null ? aggregationPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Aggregation)) {
            return false;
        }
        Aggregation other = (Aggregation) object;
        // Unequal when exactly one key is null, or when the keys differ by AggregationPK.equals.
        // Two instances whose keys are both null count as equal.
        if ((this.aggregationPK == null && other.aggregationPK != null) || (this.aggregationPK != null && !this.aggregationPK.equals(other.aggregationPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.Aggregation[ aggregationPK=" + aggregationPK + " ]";
    }
}
