/*
 * JPA entity mapping each column of the sgn table to a field with a plain getter and setter. The
 * ID comes from the database identity column and ID_SGN is a required int. String columns carry
 * Bean Validation size limits of 50 or 500 characters. Equality and hash code rest on the ID
 * alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "sgn")
@XmlRootElement
@NamedQueries(
{
// Named query returning every row of the table.
@NamedQuery(name = "Sgn.findAll", query = "SELECT s FROM Sgn s")
})
public class Sgn implements Serializable
{

    private static final long serialVersionUID = 1L;
    // Bean Validation checks the size limits, not this class; a null value passes @Size.
    @Size(max = 50)
    @Column(name = "COMN")
    private String comn;
    // Null on a new object until the database assigns it on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Column(name = "ID_MES")
    private Integer idMes;
    @Column(name = "ID_OBJ")
    private Integer idObj;
    @Column(name = "ID_POD")
    private Integer idPod;
    @Column(name = "ID_PPL")
    private Integer idPpl;
    @Column(name = "ID_PR")
    private Integer idPr;
    @Column(name = "ID_ZON")
    private Integer idZon;
    @Column(name = "LINEN")
    private Integer linen;
    @Size(max = 50)
    @Column(name = "PHONE")
    private String phone;
    @Size(max = 500)
    @Column(name = "PRIM")
    private String prim;
    @Column(name = "RAZDEL")
    private Integer razdel;
    // TIMESTAMP keeps both the date and the time of day; SDATE is mapped the same way.
    @Column(name = "REAL_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date realDate;
    @Column(name = "RECEIVERN")
    private Integer receivern;
    @Column(name = "RID")
    private Integer rid;
    @Column(name = "SDATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date sdate;
    @Size(max = 500)
    @Column(name = "STR1")
    private String str1;
    @Size(max = 500)
    @Column(name = "STR2")
    private String str2;
    @Size(max = 50)
    @Column(name = "XUSER")
    private String xuser;
    @Column(name = "ZONA")
    private Integer zona;
    // A primitive int can never be null, so @NotNull always passes here, and an unset value is
    // stored as 0.
    @Basic(optional = false)
    @NotNull
    @Column(name = "ID_SGN")
    private int idSgn;

    public Sgn()
    {
    }

    // Leaves idSgn at 0.
    public Sgn(Integer id)
    {
        this.id = id;
    }

    // Sets the ID and the required ID_SGN value.
    public Sgn(Integer id, int idSgn)
    {
        this.id = id;
        this.idSgn = idSgn;
    }

    public String getComn()
    {
        return comn;
    }

    public void setComn(String comn)
    {
        this.comn = comn;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getIdMes()
    {
        return idMes;
    }

    public void setIdMes(Integer idMes)
    {
        this.idMes = idMes;
    }

    public Integer getIdObj()
    {
        return idObj;
    }

    public void setIdObj(Integer idObj)
    {
        this.idObj = idObj;
    }

    public Integer getIdPod()
    {
        return idPod;
    }

    public void setIdPod(Integer idPod)
    {
        this.idPod = idPod;
    }

    public Integer getIdPpl()
    {
        return idPpl;
    }

    public void setIdPpl(Integer idPpl)
    {
        this.idPpl = idPpl;
    }

    public Integer getIdPr()
    {
        return idPr;
    }

    public void setIdPr(Integer idPr)
    {
        this.idPr = idPr;
    }

    public Integer getIdZon()
    {
        return idZon;
    }

    public void setIdZon(Integer idZon)
    {
        this.idZon = idZon;
    }

    public Integer getLinen()
    {
        return linen;
    }

    public void setLinen(Integer linen)
    {
        this.linen = linen;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPrim()
    {
        return prim;
    }

    public void setPrim(String prim)
    {
        this.prim = prim;
    }

    public Integer getRazdel()
    {
        return razdel;
    }

    public void setRazdel(Integer razdel)
    {
        this.razdel = razdel;
    }

    // Returns the stored Date object itself, so changing it changes the entity. The same holds for
    // getSdate and for both date setters, which keep the caller's object.
    public Date getRealDate()
    {
        return realDate;
    }

    public void setRealDate(Date realDate)
    {
        this.realDate = realDate;
    }

    public Integer getReceivern()
    {
        return receivern;
    }

    public void setReceivern(Integer receivern)
    {
        this.receivern = receivern;
    }

    public Integer getRid()
    {
        return rid;
    }

    public void setRid(Integer rid)
    {
        this.rid = rid;
    }

    public Date getSdate()
    {
        return sdate;
    }

    public void setSdate(Date sdate)
    {
        this.sdate = sdate;
    }

    public String getStr1()
    {
        return str1;
    }

    public void setStr1(String str1)
    {
        this.str1 = str1;
    }

    public String getStr2()
    {
        return str2;
    }

    public void setStr2(String str2)
    {
        this.str2 = str2;
    }

    public String getXuser()
    {
        return xuser;
    }

    public void setXuser(String xuser)
    {
        this.xuser = xuser;
    }

    public Integer getZona()
    {
        return zona;
    }

    public void setZona(Integer zona)
    {
        this.zona = zona;
    }

    public int getIdSgn()
    {
        return idSgn;
    }

    public void setIdSgn(int idSgn)
    {
        this.idSgn = idSgn;
    }

    // Hash of the ID, or 0 when it is null, so it agrees with equals.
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
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Sgn))
        {
            return false;
        }
        Sgn other = (Sgn) object;
        // Equal when the IDs match or are both null, so all unsaved rows compare equal to each
        // other.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id)))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Shows only the ID.
        return "entities.Sgn[ id=" + id + " ]";
    }

}
