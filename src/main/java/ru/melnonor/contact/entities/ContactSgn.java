/*
 * A JPA entity for the table "sgn": each instance is one row, and each private field maps to the
 * column named in its @Column annotation. The database assigns the key on insert. Identity,
 * meaning equals, hashCode and toString, rests only on that key, so objects loaded in different
 * persistence contexts compare by row. The named query lists every row. The class can be
 * serialized and marshalled by JAXB, so it can travel outside the persistence layer as well as
 * being stored.
 */
package ru.melnonor.contact.entities;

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
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "sgn")
@XmlRootElement
@NamedQueries({
    // Callers run this by name, for example through createNamedQuery("ContactSgn.findAll"). It
    // selects every row with no filter or ordering, so the result grows with the table.
    @NamedQuery(name = "ContactSgn.findAll", query = "SELECT c FROM ContactSgn c")})
public class ContactSgn implements Serializable {

    // Java serialization compares this value when reading an object back, so changing it makes
    // previously serialized instances unreadable.
    private static final long serialVersionUID = 1L;
    @Column(name = "COMN")
    private String comn;
    // IDENTITY leaves key generation to the database column. The field stays null on a new object
    // until it is persisted and the insert is flushed, and equals and hashCode read it only then.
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
    @Column(name = "PHONE")
    private String phone;
    @Column(name = "PRIM")
    private String prim;
    @Column(name = "RAZDEL")
    private Integer razdel;
    // TIMESTAMP keeps both the date and the time of day when mapping java.util.Date to the column.
    // The same applies to sdate and the three areset fields.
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
    @Column(name = "STR1")
    private String str1;
    @Column(name = "STR2")
    private String str2;
    @Column(name = "XUSER")
    private String xuser;
    @Column(name = "ZONA")
    private Integer zona;
    // This is a primitive int, so it can never be null. An instance whose value was never set
    // writes 0 to ID_SGN instead of leaving the column empty.
    @Basic(optional = false)
    @Column(name = "ID_SGN")
    private int idSgn;
    @Column(name = "id_calltype")
    private Integer idCalltype;
    @Column(name = "id_atype")
    private Integer idAtype;
    @Column(name = "id_alarm02")
    private Integer idAlarm02;
    @Column(name = "id_alarmres")
    private Integer idAlarmres;
    @Column(name = "uid")
    private String uid;
    // areset1, areset2 and areset3 are marked non-optional. Only the five-argument constructor or
    // the setters fill them. The no-argument and id-only constructors leave them null.
    @Basic(optional = false)
    @Column(name = "areset1")
    @Temporal(TemporalType.TIMESTAMP)
    private Date areset1;
    @Basic(optional = false)
    @Column(name = "areset2")
    @Temporal(TemporalType.TIMESTAMP)
    private Date areset2;
    @Basic(optional = false)
    @Column(name = "areset3")
    @Temporal(TemporalType.TIMESTAMP)
    private Date areset3;
    @Column(name = "id_sended")
    private Integer idSended;
    @Column(name = "comment1")
    private String comment1;
    @Column(name = "comment2")
    private String comment2;
    @Column(name = "comment3")
    private String comment3;

    // JPA needs a no-argument constructor to build instances when it loads rows. Every field
    // starts null, except idSgn, which starts at 0.
    public ContactSgn() {
    }

    // Sets only the key, so equals and hashCode work at once. All other columns stay unset.
    public ContactSgn(Integer id) {
        this.id = id;
    }

    // Fills the key together with the fields marked non-optional: idSgn and the three areset
    // dates. Every other column stays null.
    public ContactSgn(Integer id, int idSgn, Date areset1, Date areset2, Date areset3) {
        this.id = id;
        this.idSgn = idSgn;
        this.areset1 = areset1;
        this.areset2 = areset2;
        this.areset3 = areset3;
    }

    public String getComn() {
        return comn;
    }

    public void setComn(String comn) {
        this.comn = comn;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdMes() {
        return idMes;
    }

    public void setIdMes(Integer idMes) {
        this.idMes = idMes;
    }

    public Integer getIdObj() {
        return idObj;
    }

    public void setIdObj(Integer idObj) {
        this.idObj = idObj;
    }

    public Integer getIdPod() {
        return idPod;
    }

    public void setIdPod(Integer idPod) {
        this.idPod = idPod;
    }

    public Integer getIdPpl() {
        return idPpl;
    }

    public void setIdPpl(Integer idPpl) {
        this.idPpl = idPpl;
    }

    public Integer getIdPr() {
        return idPr;
    }

    public void setIdPr(Integer idPr) {
        this.idPr = idPr;
    }

    public Integer getIdZon() {
        return idZon;
    }

    public void setIdZon(Integer idZon) {
        this.idZon = idZon;
    }

    public Integer getLinen() {
        return linen;
    }

    public void setLinen(Integer linen) {
        this.linen = linen;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPrim() {
        return prim;
    }

    public void setPrim(String prim) {
        this.prim = prim;
    }

    public Integer getRazdel() {
        return razdel;
    }

    public void setRazdel(Integer razdel) {
        this.razdel = razdel;
    }

    public Date getRealDate() {
        return realDate;
    }

    public void setRealDate(Date realDate) {
        this.realDate = realDate;
    }

    public Integer getReceivern() {
        return receivern;
    }

    public void setReceivern(Integer receivern) {
        this.receivern = receivern;
    }

    public Integer getRid() {
        return rid;
    }

    public void setRid(Integer rid) {
        this.rid = rid;
    }

    public Date getSdate() {
        return sdate;
    }

    public void setSdate(Date sdate) {
        this.sdate = sdate;
    }

    public String getStr1() {
        return str1;
    }

    public void setStr1(String str1) {
        this.str1 = str1;
    }

    public String getStr2() {
        return str2;
    }

    public void setStr2(String str2) {
        this.str2 = str2;
    }

    public String getXuser() {
        return xuser;
    }

    public void setXuser(String xuser) {
        this.xuser = xuser;
    }

    public Integer getZona() {
        return zona;
    }

    public void setZona(Integer zona) {
        this.zona = zona;
    }

    // Returns a primitive int, so callers cannot tell an unset value from a stored 0.
    public int getIdSgn() {
        return idSgn;
    }

    public void setIdSgn(int idSgn) {
        this.idSgn = idSgn;
    }

    public Integer getIdCalltype() {
        return idCalltype;
    }

    public void setIdCalltype(Integer idCalltype) {
        this.idCalltype = idCalltype;
    }

    public Integer getIdAtype() {
        return idAtype;
    }

    public void setIdAtype(Integer idAtype) {
        this.idAtype = idAtype;
    }

    public Integer getIdAlarm02() {
        return idAlarm02;
    }

    public void setIdAlarm02(Integer idAlarm02) {
        this.idAlarm02 = idAlarm02;
    }

    public Integer getIdAlarmres() {
        return idAlarmres;
    }

    public void setIdAlarmres(Integer idAlarmres) {
        this.idAlarmres = idAlarmres;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Date getAreset1() {
        return areset1;
    }

    public void setAreset1(Date areset1) {
        this.areset1 = areset1;
    }

    public Date getAreset2() {
        return areset2;
    }

    public void setAreset2(Date areset2) {
        this.areset2 = areset2;
    }

    public Date getAreset3() {
        return areset3;
    }

    public void setAreset3(Date areset3) {
        this.areset3 = areset3;
    }

    public Integer getIdSended() {
        return idSended;
    }

    public void setIdSended(Integer idSended) {
        this.idSended = idSended;
    }

    public String getComment1() {
        return comment1;
    }

    public void setComment1(String comment1) {
        this.comment1 = comment1;
    }

    public String getComment2() {
        return comment2;
    }

    public void setComment2(String comment2) {
        this.comment2 = comment2;
    }

    public String getComment3() {
        return comment3;
    }

    public void setComment3(String comment3) {
        this.comment3 = comment3;
    }

    @Override
    public int hashCode() {
        // The hash depends only on id, which keeps it consistent with equals. For example, id 42
        // gives 42 (Integer.hashCode), and a null id gives 0. Because it changes once the database
        // assigns an id, an instance stored in a hash set before persisting can no longer be found
        // afterwards.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ContactSgn)) {
            // This also covers null, since instanceof is false for a null reference.
            return false;
        }
        ContactSgn other = (ContactSgn) object;
        // Traced cases: ids 5 and 5 are equal; null and 7 return false; 5 and null return false
        // through Integer.equals(null). Two null ids fall through to true.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the fully qualified class name and the id only. For example, id 42 gives
        // "ru.melnonor.contact.entities.ContactSgn[ id=42 ]", and an unsaved instance shows
        // "id=null".
        return "ru.melnonor.contact.entities.ContactSgn[ id=" + id + " ]";
    }
    
}
