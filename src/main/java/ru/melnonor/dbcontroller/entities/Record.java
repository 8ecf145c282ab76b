/*
 * Maps one row of the records table to a JPA entity that is also bound to XML and JSON, with
 * Jackson writing the concrete class under @class. It extends ObjectStateRecord and overrides its
 * getters for owner, date, position, speed and the input columns. It adapts the rest of that
 * contract: _acp picks an analog column, while the parameter methods view and replace the list of
 * RecordParameter children, which cascade with the record. The database generates the id, and only
 * the id decides equality and hashing.
 */
package ru.melnonor.dbcontroller.entities;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "records")
@XmlRootElement
@XmlSeeAlso({RecordParameter.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@NamedQueries({
    // Record.findAll selects every record, with no filter and no order.
    @NamedQuery(name = "Record.findAll", query = "SELECT r FROM Record r")})
public class Record extends ObjectStateRecord
{
    private static final long serialVersionUID = 1L;
    // IDENTITY leaves id null until the insert assigns it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Long id;
    // Primitive int, so getOwnerID never returns null, and an owner that was never set reads as 0.
    @Basic(optional = false)
    @NotNull
    @Column(name = "ID_OBJ")
    private int ownerID;
    // TIMESTAMP keeps both the date and the time; the column is required.
    @Basic(optional = false)
    @NotNull
    @Column(name = "REC_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;
    @Column(name = "RID")
    private Integer rid;
    @Column(name = "REC_TYPE")
    private Integer type;
    @Column(name = "LAT")
    private Double lat;
    @Column(name = "LON")
    private Double lon;
    @Column(name = "SPD")
    private Double speed;
    // From power on, these Integer columns read as null when the column is empty, but their
    // setters take int, so a null cannot be written back through them.
    @Column(name = "POWER")
    private Integer power;
    @Column(name = "D1")
    private Integer d1;
    @Column(name = "D2")
    private Integer d2;
    @Column(name = "D3")
    private Integer d3;
    @Column(name = "D4")
    private Integer d4;
    @Column(name = "D5")
    private Integer d5;
    @Column(name = "D6")
    private Integer d6;
    @Column(name = "AN1")
    private Integer an1;
    @Column(name = "AN2")
    private Integer an2;
    @Column(name = "CAR_POWER")
    private Integer carPower;

    // cascade ALL carries persist, merge, remove and refresh of a record on to its parameters;
    // mappedBy means the record field of each RecordParameter owns the join column.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "record")
    private List<RecordParameter> recordParameters;

    // JPA, JAXB and Jackson need this no-arg constructor to create instances.
    public Record()
    {
    }

    public Record(Long id)
    {
        this.id = id;
    }

    @Override
    public Long getID()
    {
        return id;
    }

    public void setID(Long id)
    {
        this.id = id;
    }

    // Boxes the primitive ownerID to fit the parent's Integer signature.
    @Override
    public Integer getOwnerID()
    {
        return ownerID;
    }

    public void setOwnerID(int ownerID)
    {
        this.ownerID = ownerID;
    }

    @Override
    public Date getDate()
    {
        return date;
    }

    @Override
    public void setDate(Date date)
    {
        this.date = date;
    }

    @Override
    public Integer getRid()
    {
        return rid;
    }

    public void setRid(Integer rid)
    {
        this.rid = rid;
    }

    @Override
    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    @Override
    public Double getLat()
    {
        return lat;
    }

    @Override
    public void setLat(Double lat)
    {
        this.lat = lat;
    }

    @Override
    public Double getLon()
    {
        return lon;
    }

    @Override
    public void setLon(Double lon)
    {
        this.lon = lon;
    }

    @Override
    public Double getSpeed()
    {
        return speed;
    }

    @Override
    public void setSpeed(Double speed)
    {
        this.speed = speed;
    }

    @Override
    public Integer getPower()
    {
        return power;
    }

    public void setPower(int power)
    {
        this.power = power;
    }

    @Override
    public Integer getD1()
    {
        return d1;
    }

    public void setD1(int d1)
    {
        this.d1 = d1;
    }

    @Override
    public Integer getD2()
    {
        return d2;
    }

    public void setD2(int d2)
    {
        this.d2 = d2;
    }

    @Override
    public Integer getD3()
    {
        return d3;
    }

    public void setD3(int d3)
    {
        this.d3 = d3;
    }

    @Override
    public Integer getD4()
    {
        return d4;
    }

    public void setD4(int d4)
    {
        this.d4 = d4;
    }

    @Override
    public Integer getD5()
    {
        return d5;
    }

    public void setD5(int d5)
    {
        this.d5 = d5;
    }

    @Override
    public Integer getD6()
    {
        return d6;
    }

    public void setD6(int d6)
    {
        this.d6 = d6;
    }

    public Integer getAn1()
    {
        return an1;
    }

    public void setAn1(int an1)
    {
        this.an1 = an1;
    }

    public Integer getAn2()
    {
        return an2;
    }

    public void setAn2(int an2)
    {
        this.an2 = an2;
    }

    @Override
    public Integer getCarPower()
    {
        return carPower;
    }

    public void setCarPower(int carPower)
    {
        this.carPower = carPower;
    }

    public List<RecordParameter> getRecordParameters()
    {
        return recordParameters;
    }

    public void setRecordParameters(List<RecordParameter> recordParameters)
    {
        this.recordParameters = recordParameters;
    }

    // The hash is the id's hash, or 0 when the id is null; the id is assigned at insert, so a new
    // record's hash changes once it is persisted.
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof Record)) {
            return false;
        }
        Record other = (Record) object;
        // Returns false only when exactly one id is null or the two ids differ, so two unsaved
        // records with null ids are equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Starts with the parent's text, then prints recordParameters through the list's own
        // toString, which lists each parameter.
        return super.toString() + ": Record{" + "id=" + id + ", ownerID=" + ownerID + ", date=" + date + ", rid=" + rid + ", type=" + type + ", lat=" + lat + ", lon=" + lon + ", speed=" + speed + ", power=" + power + ", d1=" + d1 + ", d2=" + d2 + ", d3=" + d3 + ", d4=" + d4 + ", d5=" + d5 + ", d6=" + d6 + ", an1=" + an1 + ", an2=" + an2 + ", carPower=" + carPower + ", recordParameters=" + recordParameters + '}';
    }

    // The record carries no satellite count, 3D fix or named parameters of its own
    @Override
    @XmlTransient
    @Transient
    public int _satellitesCount()
    {
        return 0;
    }

    @Override
    @XmlTransient
    @Transient
    public int _acp(int sensorType)
    {
        // Sensor type 1 reads AN1; any other value, such as 2 or 0, reads AN2.
        Integer an = 1 == sensorType ? an1 : an2;
        // A null column is reported as 0; for example, _acp(1) with AN1 empty returns 0.
        return an != null ? an : 0;
    }

    @Override
    @XmlTransient
    @Transient
    public int _3Dfix()
    {
        return 0;
    }

    @Override
    @XmlTransient
    @Transient
    public Number _param(String name)
    {
        // Callers get null for every name, so they must check the result before unboxing it.
        return null;
    }

    @Override
    @XmlTransient
    @Transient
    public Collection<ParameterStateRecord> _parameters()
    {
        // Returns the entity's own list through an unchecked cast, not a copy; it is null for a
        // record built by a constructor and never given parameters.
        return (Collection<ParameterStateRecord>)(Collection)recordParameters;
    }

    @Override
    public void setParameters(Collection<ParameterStateRecord> recordParameters)
    {
        // Starts a fresh ArrayList, which drops the old list and keeps the caller's collection
        // separate from the entity.
        this.recordParameters = new ArrayList<>();
        // A null argument fails here with NullPointerException, and an element that is not a
        // RecordParameter makes the cast below throw ClassCastException.
        for (ParameterStateRecord rp : recordParameters)
        {
            this.recordParameters.add((RecordParameter)rp);
        }
    }
}
