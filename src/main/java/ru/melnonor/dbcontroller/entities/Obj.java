/*
 * Maps the obj table with its full set of columns: identity, password, last point time and online
 * time, coordinates and speed, and a series of integer columns; identity rests on ID alone. Most
 * integer setters take any Number and narrow it to Integer, so Long, Short or BigDecimal values
 * can be passed without casting, while the two RID setters take a plain int.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the GR database's obj table (not the IDP device registry).
 */
@Entity
@Table(name = "obj")
@XmlRootElement
@NamedQueries({
    // The named query loads every row with no filter or ordering, which on a large table brings
    // all of it into memory.
    @NamedQuery(name = "Obj.findAll", query = "SELECT o FROM Obj o")})
public class Obj implements Serializable
{
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Column(name = "imei")
    private String imei;
    @Column(name = "INETPASSWORD")
    private String inetpassword;
    @Column(name = "ID_SLD")
    private String idSld;
    // TIMESTAMP keeps both the date and the time of day, unlike DATE, which would drop the time.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "POINT_DATE")
    private Date pointDate;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "D_ONLINE")
    private Date dOnline;
    @Column(name = "S30")
    private String s30;
    // Boxed Double lets a missing coordinate stay null instead of turning into 0.0.
    @Column(name = "LAT")
    private Double lat;
    @Column(name = "LON")
    private Double lon;
    @Column(name = "SPD")
    private Double spd;
    // Boxed Integer keeps null columns as null; all integer columns below follow this.
    @Column(name = "G1")
    private Integer g1;
    @Column(name = "G2")
    private Integer g2;
    @Column(name = "G3")
    private Integer g3;
    @Column(name = "G4")
    private Integer g4;
    @Column(name = "G5")
    private Integer g5;
    @Column(name = "SH5")
    private Integer sh5;
    @Column(name = "SH6")
    private Integer sh6;
    @Column(name = "R1")
    private Integer r1;
    @Column(name = "R2")
    private Integer r2;
    @Column(name = "LOCAL_RID")
    private Integer localRid;
    @Column(name = "REMOTE_RID")
    private Integer remoteRid;

    public Obj()
    {
    }

    public Obj(Integer id)
    {
        this.id = id;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getImei()
    {
        return imei;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public String getInetpassword()
    {
        return inetpassword;
    }

    public void setInetpassword(String inetpassword)
    {
        this.inetpassword = inetpassword;
    }

    public String getIdSld()
    {
        return idSld;
    }

    public void setIdSld(String idSld)
    {
        this.idSld = idSld;
    }

    public Date getPointDate()
    {
        return pointDate;
    }

    public void setPointDate(Date pointDate)
    {
        this.pointDate = pointDate;
    }

    // dOnline holds the D_ONLINE timestamp; the Date object itself is returned, so changing it
    // changes this entity.
    public Date getDOnline()
    {
        return dOnline;
    }

    public void setDOnline(Date dOnline)
    {
        this.dOnline = dOnline;
    }

    public String getS30()
    {
        return s30;
    }

    public void setS30(String s30)
    {
        this.s30 = s30;
    }

    public Double getLat()
    {
        return lat;
    }

    public void setLat(Double lat)
    {
        this.lat = lat;
    }

    public Double getLon()
    {
        return lon;
    }

    public void setLon(Double lon)
    {
        this.lon = lon;
    }

    public Double getSpd()
    {
        return spd;
    }

    public void setSpd(Double spd)
    {
        this.spd = spd;
    }

    public Integer getG1()
    {
        return g1;
    }

    // intValue narrows without checks: a Double 2.9 becomes 2, and a Long of 4294967297 becomes 1,
    // since only the low 32 bits are kept. Null stays null.
    public void setG1(Number g1)
    {
        this.g1 = (null == g1) ? null : g1.intValue();
    }

    public Integer getG2()
    {
        return g2;
    }

    public void setG2(Number g2)
    {
        this.g2 = (null == g2) ? null : g2.intValue();
    }

    public Integer getG3()
    {
        return g3;
    }

    public void setG3(Number g3)
    {
        this.g3 = (null == g3) ? null : g3.intValue();
    }

    public Integer getG4()
    {
        return g4;
    }

    public void setG4(Number g4)
    {
        this.g4 = (null == g4) ? null : g4.intValue();
    }

    public Integer getG5()
    {
        return g5;
    }

    public void setG5(Number g5)
    {
        this.g5 = (null == g5) ? null : g5.intValue();
    }

    public Integer getSh5()
    {
        return sh5;
    }

    // Same narrowing as setG1; passing an Integer keeps the value unchanged.
    public void setSh5(Number sh5)
    {
        this.sh5 = (null == sh5) ? null : sh5.intValue();
    }

    public Integer getSh6()
    {
        return sh6;
    }

    public void setSh6(Number sh6)
    {
        this.sh6 = (null == sh6) ? null : sh6.intValue();
    }

    public Integer getR1()
    {
        return r1;
    }

    public void setR1(Number r1)
    {
        this.r1 = (null == r1) ? null : r1.intValue();
    }

    public Integer getR2()
    {
        return r2;
    }

    public void setR2(Number r2)
    {
        this.r2 = (null == r2) ? null : r2.intValue();
    }

    public Integer getLocalRid()
    {
        return localRid;
    }

    // Unlike the other integer setters, this takes a primitive int, so it cannot clear the column
    // to null; only the persistence provider or a null from the database leaves it null.
    public void setLocalRid(int localRid)
    {
        this.localRid = localRid;
    }

    public Integer getRemoteRid()
    {
        return remoteRid;
    }

    // Like setLocalRid, the parameter is a primitive int, so the value is always set and never
    // cleared.
    public void setRemoteRid(int remoteRid)
    {
        this.remoteRid = remoteRid;
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 0, in line with equals, which treats two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        // instanceof accepts subclasses and rejects null; an Obj and a ContactObj with the same
        // row id are still unequal, being unrelated classes.
        if (!(object instanceof Obj)) {
            return false;
        }
        Obj other = (Obj) object;
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }

    @Override
    public String toString()
    {
        // Shows the id and imei only; the password column never appears here.
        return "ru.melnonor.dbcontroller.entities.Obj[ id=" + id + ", imei=" + imei + " ]";
    }
}
