/*
 * Maps one row of the can_records table. Each row is a timestamped reading tied to an owner ID,
 * holding position, speed, power, six D values, a set of named CAN counters and six ID/value
 * pairs, plus a one-to-many list of CanRecordParameter rows. It meets the ObjectStateRecord
 * contract in two ways: through direct getters, and through generic accessors. Of these, _param
 * finds a CAN value by its column name, _parameters and setParameters expose the list as
 * ParameterStateRecord items, and the other underscore methods return fixed zeros. Identity,
 * equality and hashing rest on the generated ID alone.
 */
package ru.melnonor.dbcontroller.entities;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.math.BigInteger;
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
@Table(name = "can_records")
@XmlRootElement
@XmlSeeAlso({CanRecordParameter.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@NamedQueries({
    @NamedQuery(name = "CanRecord.findAll", query = "SELECT c FROM CanRecord c")})
public class CanRecord extends ObjectStateRecord
{
    private static final long serialVersionUID = 1L;
    // Assigned by the database on insert (identity column), so it is null on a new record until
    // the entity is persisted and flushed; equals and hashCode depend on it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Long id;
    // A primitive int, so it can never hold null and @NotNull always passes; a record built
    // without it keeps 0.
    @Basic(optional = false)
    @NotNull
    @Column(name = "ID_OBJ")
    private int ownerID;
    // Stored with date and time and required, so a record from the no-argument or one-argument
    // constructor has a null date until setDate is called, which bean validation rejects if it
    // runs on persist.
    @Basic(optional = false)
    @NotNull
    @Column(name = "REC_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;
    @Column(name = "RID")
    private Integer rid;
    @Column(name = "REC_TYPE")
    private Integer type;
    // Lat, lon and speed are boxed, so a missing value stays null instead of 0.
    @Column(name = "LAT")
    private Double lat;
    @Column(name = "LON")
    private Double lon;
    @Column(name = "SPD")
    private Double speed;
    // POWER and D1 to D6 are nullable Integer columns, but their setters take int, so those
    // setters can never store null; only a loaded row or an untouched field leaves them null.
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
    // Named CAN counters, each a nullable Long; every one is also reachable by its column name
    // through _param, so a new column here needs a matching branch there.
    @Column(name = "VEHICLE_P")
    private Long vehicleP;
    @Column(name = "FUEL_LEVEL")
    private Long fuelLevel;
    @Column(name = "FUEL_RATE")
    private Long fuelRate;
    @Column(name = "E_SPEED")
    private Long eSpeed;
    @Column(name = "E_HOURS")
    private Long eHours;
    @Column(name = "VEHICLE_D")
    private Long vehicleD;
    @Column(name = "AXLE_W")
    private Long axleW;
    @Column(name = "E_TEMP")
    private Long eTemp;
    // Six ID/value slots; the values in slots 5 and 6 are BigInteger, all the others Long.
    @Column(name = "ID_PRM1")
    private Long idPrm1;
    @Column(name = "VALUE_PRM1")
    private Long valuePrm1;
    @Column(name = "ID_PRM2")
    private Long idPrm2;
    @Column(name = "VALUE_PRM2")
    private Long valuePrm2;
    @Column(name = "ID_PRM3")
    private Long idPrm3;
    @Column(name = "VALUE_PRM3")
    private Long valuePrm3;
    @Column(name = "ID_PRM4")
    private Long idPrm4;
    @Column(name = "VALUE_PRM4")
    private Long valuePrm4;
    @Column(name = "ID_PRM5")
    private Long idPrm5;
    @Column(name = "VALUE_PRM5")
    private BigInteger valuePrm5;
    @Column(name = "ID_PRM6")
    private Long idPrm6;
    @Column(name = "VALUE_PRM6")
    private BigInteger valuePrm6;
    @Column(name = "AXLE_NUMBER")
    private Long axleNumber;
    @Column(name = "FUEL_LITRES")
    private Long fuelLitres;
    @Column(name = "FUEL_SUMM")
    private Long fuelSumm;
    @Column(name = "PERIMETR")
    private Long perimetr;
    @Column(name = "TRANSMISSION")
    private Long transmission;
    @Column(name = "ENGINE_REGIMS")
    private Long engineRegims;
    @Column(name = "SERVICE_DISTANCE")
    private Long serviceDistance;
    
    // Inverse side of the relation: the foreign key belongs to CanRecordParameter.record, and
    // CascadeType.ALL carries persist, merge, remove and refresh from this record to every
    // parameter in the list. Null until set or loaded.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "record")
    private List<CanRecordParameter> canRecordParameters;

    // Needed by JPA and by the XML and JSON binders; every field keeps its default.
    public CanRecord()
    {
    }

    public CanRecord(Long id)
    {
        this.id = id;
    }

    // Sets the three columns marked non-optional; the id passed here is the value equals and
    // hashCode compare.
    public CanRecord(Long id, int ownerID, Date date)
    {
        this.id = id;
        this.ownerID = ownerID;
        this.date = date;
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

    // Boxes the primitive field, so the result is never null.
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

    public Long getVehicleP()
    {
        return vehicleP;
    }

    public void setVehicleP(Long vehicleP)
    {
        this.vehicleP = vehicleP;
    }

    public Long getFuelLevel()
    {
        return fuelLevel;
    }

    public void setFuelLevel(Long fuelLevel)
    {
        this.fuelLevel = fuelLevel;
    }

    public Long getFuelRate()
    {
        return fuelRate;
    }

    public void setFuelRate(Long fuelRate)
    {
        this.fuelRate = fuelRate;
    }

    public Long getESpeed()
    {
        return eSpeed;
    }

    public void setESpeed(Long eSpeed)
    {
        this.eSpeed = eSpeed;
    }

    public Long getEHours()
    {
        return eHours;
    }

    public void setEHours(Long eHours)
    {
        this.eHours = eHours;
    }

    public Long getVehicleD()
    {
        return vehicleD;
    }

    public void setVehicleD(Long vehicleD)
    {
        this.vehicleD = vehicleD;
    }

    public Long getAxleW()
    {
        return axleW;
    }

    public void setAxleW(Long axleW)
    {
        this.axleW = axleW;
    }

    public Long getETemp()
    {
        return eTemp;
    }

    public void setETemp(Long eTemp)
    {
        this.eTemp = eTemp;
    }

    public Long getIdPrm1()
    {
        return idPrm1;
    }

    public void setIdPrm1(Long idPrm1)
    {
        this.idPrm1 = idPrm1;
    }

    public Long getValuePrm1()
    {
        return valuePrm1;
    }

    public void setValuePrm1(Long valuePrm1)
    {
        this.valuePrm1 = valuePrm1;
    }

    public Long getIdPrm2()
    {
        return idPrm2;
    }

    public void setIdPrm2(Long idPrm2)
    {
        this.idPrm2 = idPrm2;
    }

    public Long getValuePrm2()
    {
        return valuePrm2;
    }

    public void setValuePrm2(Long valuePrm2)
    {
        this.valuePrm2 = valuePrm2;
    }

    public Long getIdPrm3()
    {
        return idPrm3;
    }

    public void setIdPrm3(Long idPrm3)
    {
        this.idPrm3 = idPrm3;
    }

    public Long getValuePrm3()
    {
        return valuePrm3;
    }

    public void setValuePrm3(Long valuePrm3)
    {
        this.valuePrm3 = valuePrm3;
    }

    public Long getIdPrm4()
    {
        return idPrm4;
    }

    public void setIdPrm4(Long idPrm4)
    {
        this.idPrm4 = idPrm4;
    }

    public Long getValuePrm4()
    {
        return valuePrm4;
    }

    public void setValuePrm4(Long valuePrm4)
    {
        this.valuePrm4 = valuePrm4;
    }

    public Long getIdPrm5()
    {
        return idPrm5;
    }

    public void setIdPrm5(Long idPrm5)
    {
        this.idPrm5 = idPrm5;
    }

    public BigInteger getValuePrm5()
    {
        return valuePrm5;
    }

    public void setValuePrm5(BigInteger valuePrm5)
    {
        this.valuePrm5 = valuePrm5;
    }

    public Long getIdPrm6()
    {
        return idPrm6;
    }

    public void setIdPrm6(Long idPrm6)
    {
        this.idPrm6 = idPrm6;
    }

    public BigInteger getValuePrm6()
    {
        return valuePrm6;
    }

    public void setValuePrm6(BigInteger valuePrm6)
    {
        this.valuePrm6 = valuePrm6;
    }

    public Long getAxleNumber()
    {
        return axleNumber;
    }

    public void setAxleNumber(Long axleNumber)
    {
        this.axleNumber = axleNumber;
    }

    public Long getFuelLitres()
    {
        return fuelLitres;
    }

    public void setFuelLitres(Long fuelLitres)
    {
        this.fuelLitres = fuelLitres;
    }

    public Long getFuelSumm()
    {
        return fuelSumm;
    }

    public void setFuelSumm(Long fuelSumm)
    {
        this.fuelSumm = fuelSumm;
    }

    public Long getPerimetr()
    {
        return perimetr;
    }

    public void setPerimetr(Long perimetr)
    {
        this.perimetr = perimetr;
    }

    public Long getTransmission()
    {
        return transmission;
    }

    public void setTransmission(Long transmission)
    {
        this.transmission = transmission;
    }

    public Long getEngineRegims()
    {
        return engineRegims;
    }

    public void setEngineRegims(Long engineRegims)
    {
        this.engineRegims = engineRegims;
    }

    public Long getServiceDistance()
    {
        return serviceDistance;
    }

    public void setServiceDistance(Long serviceDistance)
    {
        this.serviceDistance = serviceDistance;
    }

    // Returns the mapped list itself, not a copy, so changes to it change the record's parameters.
    public List<CanRecordParameter> getCanRecordParameters()
    {
        return canRecordParameters;
    }

    public void setCanRecordParameters(List<CanRecordParameter> canRecordParameters)
    {
        this.canRecordParameters = canRecordParameters;
    }

    // Depends only on id: a record without an id hashes to 0, one with id 42 hashes to 42, since
    // Long.hashCode of a small positive value is that value. Because id is set on insert, a new
    // record's hash changes once it is persisted.
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Compares only ids. Two records with equal non-null ids are equal whatever their other fields
    // hold. Two records both without an id are also equal, because neither condition of the check
    // fires when both are null. Subclasses of CanRecord pass the instanceof test.
    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof CanRecord)) {
            return false;
        }
        CanRecord other = (CanRecord) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    // Prefixes the base class's string, then lists every column and the parameter list, which in
    // turn calls each parameter's toString.
    @Override
    public String toString()
    {
        return super.toString() + ": CanRecord{" + "id=" + id + ", ownerID=" + ownerID + ", date=" + date + ", rid=" + rid + ", type=" + type + ", lat=" + lat + ", lon=" + lon + ", speed=" + speed + ", power=" + power + ", d1=" + d1 + ", d2=" + d2 + ", d3=" + d3 + ", d4=" + d4 + ", d5=" + d5 + ", d6=" + d6 + ", vehicleP=" + vehicleP + ", fuelLevel=" + fuelLevel + ", fuelRate=" + fuelRate + ", eSpeed=" + eSpeed + ", eHours=" + eHours + ", vehicleD=" + vehicleD + ", axleW=" + axleW + ", eTemp=" + eTemp + ", idPrm1=" + idPrm1 + ", valuePrm1=" + valuePrm1 + ", idPrm2=" + idPrm2 + ", valuePrm2=" + valuePrm2 + ", idPrm3=" + idPrm3 + ", valuePrm3=" + valuePrm3 + ", idPrm4=" + idPrm4 + ", valuePrm4=" + valuePrm4 + ", idPrm5=" + idPrm5 + ", valuePrm5=" + valuePrm5 + ", idPrm6=" + idPrm6 + ", valuePrm6=" + valuePrm6 + ", axleNumber=" + axleNumber + ", fuelLitres=" + fuelLitres + ", fuelSumm=" + fuelSumm + ", perimetr=" + perimetr + ", transmission=" + transmission + ", engineRegims=" + engineRegims + ", serviceDistance=" + serviceDistance +  ", canRecordParameters=" + canRecordParameters + '}';
    }

    // Narrows VEHICLE_P with intValue, which keeps only the low 32 bits, so 4294967297 becomes 1;
    // a null VEHICLE_P gives null.
    @Override
    @XmlTransient
    @Transient
    public Integer getCarPower()
    {
        Long vehicleP = getVehicleP();
        if (vehicleP == null)
            return null;
        return vehicleP.intValue();
    }

    // Ignores its argument; car power is only ever derived from VEHICLE_P.
    public void setCarPower(Integer carPower)
    {
        
    }

    // Always returns 0; this record has no satellite field.
    @Override
    @XmlTransient
    @Transient
    public int _satellitesCount()
    {
        return 0;
    }

    // Ignores sensorType and always returns 0.
    @Override
    @XmlTransient
    @Transient
    public int _acp(int sensorType)
    {
        return 0;
    }

    // Hands back the same list object, retyped through a raw Collection, since a List of
    // CanRecordParameter is not a Collection of ParameterStateRecord under generics. The cast is
    // unchecked, and the result is null if the list was never set or loaded.
    @Override
    @XmlTransient
    @Transient
    public Collection<ParameterStateRecord> _parameters()
    {
        return (Collection<ParameterStateRecord>)(Collection)canRecordParameters;
    }

    // Replaces the field with a new ArrayList rather than changing the old list. The argument must
    // be non-null, and each element must be a CanRecordParameter, or the cast throws
    // ClassCastException and leaves the new list partly filled. The elements' record
    // back-references are not set here.
    @Override
    public void setParameters(Collection<ParameterStateRecord> recordParameters)
    {
        canRecordParameters = new ArrayList<>();
        for (ParameterStateRecord rp : recordParameters)
        {
            canRecordParameters.add((CanRecordParameter)rp);
        }
    }

    @Override
    @XmlTransient
    @Transient
    public int _3Dfix()
    {
        return 0;
    }
    
    // Looks up a CAN value by its column name, ignoring case; null if unknown
    @Override
    @XmlTransient
    @Transient
    public Number _param(String name)
    {
        // Checks names in column order and returns at the first match; for example, "fuel_level"
        // matches FUEL_LEVEL and yields getFuelLevel(). A null name makes every equalsIgnoreCase
        // false, so the result is null. A matched column with no value also returns null, so null
        // does not tell an unknown name from an empty column. VALUE_PRM5 and VALUE_PRM6 come back
        // as BigInteger, all others as Long.
        if("VEHICLE_P".equalsIgnoreCase(name))
            return getVehicleP();
        if("FUEL_LEVEL".equalsIgnoreCase(name))
            return getFuelLevel();
        if("FUEL_RATE".equalsIgnoreCase(name))
            return getFuelRate();
        if("E_SPEED".equalsIgnoreCase(name))
            return getESpeed();
        if("E_HOURS".equalsIgnoreCase(name))
            return getEHours();
        if("VEHICLE_D".equalsIgnoreCase(name))
            return getVehicleD();
        if("AXLE_W".equalsIgnoreCase(name))
            return getAxleW();
        if("E_TEMP".equalsIgnoreCase(name))
            return getETemp();
        if("ID_PRM1".equalsIgnoreCase(name))
            return getIdPrm1();
        if("VALUE_PRM1".equalsIgnoreCase(name))
            return getValuePrm1();
        if("ID_PRM2".equalsIgnoreCase(name))
            return getIdPrm2();
        if("VALUE_PRM2".equalsIgnoreCase(name))
            return getValuePrm2();
        if("ID_PRM3".equalsIgnoreCase(name))
            return getIdPrm3();
        if("VALUE_PRM3".equalsIgnoreCase(name))
            return getValuePrm3();
        if("ID_PRM4".equalsIgnoreCase(name))
            return getIdPrm4();
        if("VALUE_PRM4".equalsIgnoreCase(name))
            return getValuePrm4();
        if("ID_PRM5".equalsIgnoreCase(name))
            return getIdPrm5();
        if("VALUE_PRM5".equalsIgnoreCase(name))
            return getValuePrm5();
        if("ID_PRM6".equalsIgnoreCase(name))
            return getIdPrm6();
        if("VALUE_PRM6".equalsIgnoreCase(name))
            return getValuePrm6();
        if("AXLE_NUMBER".equalsIgnoreCase(name))
            return getAxleNumber();
        if("FUEL_LITRES".equalsIgnoreCase(name))
            return getFuelLitres();
        if("FUEL_SUMM".equalsIgnoreCase(name))
            return getFuelSumm();
        if("PERIMETR".equalsIgnoreCase(name))
            return getPerimetr();
        if("TRANSMISSION".equalsIgnoreCase(name))
            return getTransmission();
        if("ENGINE_REGIMS".equalsIgnoreCase(name))
            return getEngineRegims();
        if("SERVICE_DISTANCE".equalsIgnoreCase(name))
            return getServiceDistance();
        return null;
    }
}
