/*
 * Abstract base for state records whose stored columns live in the subclasses Record and
 * CanRecord, and which this class reaches only through abstract getters and setters. Jackson
 * writes the concrete class name into an "@class" property, so a record deserializes back to its
 * own subclass. The class itself keeps values that callers fill in, such as distance, liters per
 * sensor, packet index, altitude and receive date. From the subclass values it derives a noise bit
 * mask and an event flag.
 */
package ru.melnonor.dbcontroller.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonSubTypes({
@JsonSubTypes.Type(value = Record.class, name = "record"),
@JsonSubTypes.Type(value = CanRecord.class, name = "canRecord"),
        })
@MappedSuperclass
public abstract class ObjectStateRecord implements Serializable
{
    private static final long serialVersionUID = 1L;
    // Type code that marks a record as an event; isEventRecord compares getType against it.
    private final static Integer EVENT_RECORD_TYPE = 3;

    public abstract Integer getD1();

    public abstract Integer getD2();

    public abstract Integer getD3();

    public abstract Integer getD4();

    public abstract Integer getD5();

    public abstract Integer getD6();

    public abstract Date getDate();

    public abstract Integer getCarPower();

    public abstract Long getID();

    public abstract Double getLat();

    public abstract Double getLon();

    public abstract Integer getPower();

    public abstract Integer getRid();

    public abstract Double getSpeed();

    // @Transient keeps JPA from mapping it; it is set through setDistance and read through
    // getDistance.
    @Transient
    private double distance;

    // Two fuel readings kept side by side: sensor type 1 selects litersAn1 and every other type
    // selects litersAn2, the same choice in both _liters and setLiters.
    @Transient
    private double litersAn1;
    @Transient
    private double litersAn2;

    public abstract Integer getType();

    public double getDistance()
    {
        return distance;
    }

    public double _liters(int sensonType)
    {
        return 1 == sensonType ? litersAn1 : litersAn2;
    }

    public abstract Integer getOwnerID();

    public abstract void setLat(Double lat);

    public abstract void setLon(Double lon);

    public abstract void setSpeed(Double speed);

    public abstract int _satellitesCount();

    public abstract int _acp(int num);

    public abstract int _3Dfix();

    public abstract Number _param(String key);

    // Packs seven status checks into a bit mask, one bit each, set to 1 when the value differs
    // from its expected one. Power (expected 1) ends in bit 6, then D6, D5, D3, D1 (expected 1),
    // D4 and D2 down to bit 0, where D2 through D6 except D1 expect 2. Power 0 and D2 3 with all
    // else as expected gives binary 1000001, that is 65; all as expected gives 0. A null from any
    // getter throws NullPointerException when it is unboxed for ==.
    public int _noise()
    {
        int ret = getPower() == 1 ? 0 : 1;

        ret <<= 1;
        ret |= (getD6() == 2) ? 0 : 1;
        ret <<= 1;
        ret |= (getD5() == 2) ? 0 : 1;
        ret <<= 1;
        ret |= (getD3() == 2) ? 0 : 1;
        ret <<= 1;
        ret |= (getD1() == 1) ? 0 : 1;
        ret <<= 1;
        ret |= (getD4() == 2) ? 0 : 1;
        ret <<= 1;
        ret |= (getD2() == 2) ? 0 : 1;
        return ret;
    }

    // Returns the car power reading unchanged; a null reading throws NullPointerException when
    // unboxed to int.
    public int _noiseFromCarPower()
    {
        return getCarPower();
    }

    public abstract void setDate(Date date);

    public void setLiters(double liters, int sensonType)
    {
        if (1 == sensonType)
        {
            litersAn1 = liters;
        }
        else
        {
            litersAn2 = liters;
        }
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    // Stays null until set, and getPacketIdx reports null as 0.
    private Integer packetIdx;

    public Integer getPacketIdx()
    {
        return null == packetIdx ? 0 : packetIdx;
    }

    public void setPacketIdx(Integer packetIdx)
    {
        this.packetIdx = packetIdx;
    }

    private boolean actualPoint;

    public boolean isActualPoint()
    {
        return actualPoint;
    }

    public void setActualPoint(boolean actualPoint)
    {
        this.actualPoint = actualPoint;
    }

    private int alt;

    public int getAlt()
    {
        return alt;
    }

    public void setAlt(int alt)
    {
        this.alt = alt;
    }

    // Defaults to the moment the object is built, so a record never given a receive date carries
    // its creation time.
    private Date receiveDate = new Date();

    public Date getReceiveDate()
    {
        return receiveDate;
    }

    public void setReceiveDate(Date receiveDate)
    {
        this.receiveDate = receiveDate;
    }

    private int sentHistoryRid;

    public int getSentHistoryRid()
    {
        return sentHistoryRid;
    }

    public void setSentHistoryRid(int sentHistoryRid)
    {
        this.sentHistoryRid = sentHistoryRid;
    }

    public abstract Collection<ParameterStateRecord> _parameters();

    public abstract void setParameters(Collection<ParameterStateRecord> parameters);

    // True only when getType equals 3; calling equals on the constant gives false for a null type
    // instead of throwing. It is kept out of JPA mapping and out of JSON and XML output.
    @Transient
    @JsonIgnore
    @XmlTransient
    public boolean isEventRecord()
    {
        return EVENT_RECORD_TYPE.equals(getType());
    }

    // Shows only the fields held in this class, not the subclass values.
    @Override
    public String toString()
    {
        return "ObjectStateRecord{" + "packetIdx=" + packetIdx + ", actualPoint=" + actualPoint + ", alt=" + alt + '}';
    }
}
