/*
 * Represents a device identified by its numeric IMEI, holding its name, firmware version,
 * password, external id, connection times and connector id. It holds the inverse side of its
 * sessions, properties, deferred commands and firmware update record, and every operation on it
 * cascades to them. The static helpers take trailing digits of an IMEI to form the numeric
 * external id. addSession wires both sides of a session link, which the plain collection setters
 * leave to the caller.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Обобщенный объект. Идентифицируется своим {@linkplain #imei  IMEI}.
*/
@Entity
@Table(name = "objects")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "Obj.findAll", query = "SELECT o FROM Obj o")
        , @NamedQuery(name = "Obj.findByImei", query = "SELECT o FROM Obj o WHERE o.imei = :imei")
        , @NamedQuery(name = "Obj.findByName", query = "SELECT o FROM Obj o WHERE o.name = :name")
        , @NamedQuery(name = "Obj.findByFirmware", query = "SELECT o FROM Obj o WHERE o.firmware = :firmware")
        , @NamedQuery(name = "Obj.findByPassword", query = "SELECT o FROM Obj o WHERE o.password = :password")
        , @NamedQuery(name = "Obj.findByExtId", query = "SELECT o FROM Obj o WHERE o.extId = :extId")})
public class Obj implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Получить последние size цифр IMEI в виде числа.
     */
    public static int getSubCode(long imei, int size) {
        // Converts the IMEI to its decimal text, so 356938035643809 becomes "356938035643809".
        String s = imei + "";
        try {
            // Keeps the last size characters: with size 8 the example yields "35643809" and the
            // result 35643809. If size exceeds the text length, the start index is negative and
            // substring throws StringIndexOutOfBoundsException, which this block does not catch.
            s = s.substring(s.length() - size, s.length());
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // A parse failure, such as ten trailing digits forming a number above
            // Integer.MAX_VALUE, is rethrown as IllegalArgumentException with the original cause.
            throw new IllegalArgumentException("Unrecognizable IMEI: " + imei, e);
        }
    }
    /**
     * Внешний идентификатор - 8 последних цифр IMEI.
     */
    public static int extIdFromIMEI(long imei) {
        // Eight digits are at most 99999999, so for any IMEI with at least eight digits the parsed
        // value fits an int.
        return getSubCode(imei, 8);
    }

    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "imei")
    private Long imei;

    @Column(name = "name")
    private String name;

    @Column(name = "firmware")
    private String firmware;

    @Column(name = "password")
    private String password;

    // Primitive int, unlike connectorId, which is nullable.
    @Column(name = "ext_id")
    private int extId;

    @Column(name = "last_connected")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastConnected;

    @Column(name = "last_disconnected")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastDisconnected;

    @Column(name = "connector_id")
    private Integer connectorId;

    // Inverse side: Session holds the owning field named imei, so the link is stored from the
    // Session side. Cascade ALL also persists and removes sessions together with this object.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "imei")
    private Collection<Session> sessionCollection;

    // Properties are owned through their obj field and cascade with this object, including
    // removal.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "obj")
    private Collection<ObjectProperty> objectPropertyCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "imei")
    private Collection<DefferedCommand> defferedCommandCollection;

    // Inverse side of FirmwareObject.obj; the firmware record uses this object's imei as its own
    // key.
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "obj")
    private FirmwareObject firmwareObject;

    public Obj() {
    }

    public Obj(Long imei) {
        this.imei = imei;
    }

    public Obj(Long imei, String name, String firmware, String password, int extId) {
        this.imei = imei;
        this.name = name;
        this.firmware = firmware;
        this.password = password;
        this.extId = extId;
    }

    public Long getImei() {
        return imei;
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getExtId() {
        return extId;
    }

    public void setExtId(int extId) {
        this.extId = extId;
    }

    public Date getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(Date lastConnected) {
        this.lastConnected = lastConnected;
    }

    public Date getLastDisconnected() {
        return lastDisconnected;
    }

    public void setLastDisconnected(Date lastDisconnected) {
        this.lastDisconnected = lastDisconnected;
    }

    public Integer getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(Integer connectorId) {
        this.connectorId = connectorId;
    }

    @XmlTransient
    public Collection<Session> getSessionCollection() {
        return sessionCollection;
    }

    public void setSessionCollection(Collection<Session> sessionCollection) {
        this.sessionCollection = sessionCollection;
    }

    @XmlTransient
    public Collection<ObjectProperty> getObjectPropertyCollection() {
        return objectPropertyCollection;
    }

    public void setObjectPropertyCollection(Collection<ObjectProperty> objectPropertyCollection) {
        this.objectPropertyCollection = objectPropertyCollection;
    }

    @XmlTransient
    public Collection<DefferedCommand> getDefferedCommandCollection() {
        return defferedCommandCollection;
    }

    public void setDefferedCommandCollection(Collection<DefferedCommand> defferedCommandCollection) {
        this.defferedCommandCollection = defferedCommandCollection;
    }

    public FirmwareObject getFirmwareObject() {
        return firmwareObject;
    }

    public void setFirmwareObject(FirmwareObject firmwareObject) {
        this.firmwareObject = firmwareObject;
    }

    public void addSession(Session session) {
        // Creates the collection on first use, since a new Obj starts with a null collection.
        if (sessionCollection == null)
            sessionCollection = new ArrayList<>();
        // Sets the owning side first; adding to this collection alone would not store the link,
        // because the collection is the inverse side.
        session.setImei(this);
        sessionCollection.add(session);
    }
    @Override
    public int hashCode() {
        int hash = 0;
        // Hash and equality use only imei; two objects with a null imei are equal.
        hash += (imei != null ? imei.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Obj)) {
            return false;
        }
        Obj other = (Obj) object;
        if ((this.imei == null && other.imei != null) || (this.imei != null && !this.imei.equals(other.imei))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.dbcontroller.entities.Obj[ imei=" + imei + " ]";
    }

}
