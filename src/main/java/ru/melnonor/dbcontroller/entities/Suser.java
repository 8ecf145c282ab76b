/*
 * Maps one row of the suser table to a Java object through JPA, holding an account's contact and
 * contract details, a balance, a row of permission flags and a disabled flag. The mapping
 * annotations sit on the fields, so the persistence provider reads and writes those fields
 * directly when loading rows or flushing changes, while application code goes through the plain
 * getters and setters. The id is left for the database to assign on insert. Equality and hashing
 * rest on the id alone, so how an instance behaves in sets and maps depends on whether it has been
 * saved yet.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "suser")
@XmlRootElement
@NamedQueries({
    // The JPQL named query returns every row with no filter and no ORDER BY, so callers that need
    // a stable order must sort the result themselves.
    @NamedQuery(name = "Suser.findAll", query = "SELECT s FROM Suser s")})
public class Suser implements Serializable {

    // A fixed serial version keeps serialized instances readable after the class is recompiled, as
    // long as the field layout stays compatible.
    private static final long serialVersionUID = 1L;
    // With IDENTITY generation the key comes from the database column on insert, so a new instance
    // carries a null id until the provider has inserted its row.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    // The columns owner, picture, spassword, text and xcount are not marked non-optional and use
    // wrapper or String types, so a database NULL loads as null. Unboxing getOwner, getPicture or
    // getXcount into an int then throws NullPointerException.
    @Column(name = "OWNER")
    private Integer owner;
    @Column(name = "PICTURE")
    private Integer picture;
    @Column(name = "SPASSWORD")
    private String spassword;
    @Column(name = "TEXT")
    private String text;
    @Column(name = "XCOUNT")
    private Integer xcount;
    // Permission flags are stored as short rather than boolean, and the code puts no range on
    // them. A new instance from the no-arg constructor holds 0 in every flag, and that 0 is what
    // gets inserted unless a setter changes it.
    @Basic(optional = false)
    @Column(name = "IS_ADMIN")
    private short isAdmin;
    @Basic(optional = false)
    @Column(name = "CAN_EDIT_ACCOUNT")
    private short canEditAccount;
    @Basic(optional = false)
    @Column(name = "CAN_CONTACT_ADMIN")
    private short canContactAdmin;
    @Basic(optional = false)
    @Column(name = "CAN_DELEGATE_OBJECTS")
    private short canDelegateObjects;
    @Basic(optional = false)
    @Column(name = "CAN_BLOCK_ENGINE")
    private short canBlockEngine;
    @Basic(optional = false)
    @Column(name = "CAN_EDIT_OBJECTS")
    private short canEditObjects;
    @Basic(optional = false)
    @Column(name = "CAN_CREATE_OBJECTS")
    private short canCreateObjects;
    @Basic(optional = false)
    @Column(name = "CAN_EDIT_GROUPS")
    private short canEditGroups;
    @Basic(optional = false)
    @Column(name = "CAN_CREATE_GROUPS")
    private short canCreateGroups;
    @Basic(optional = false)
    @Column(name = "CAN_OPERATE_DRIVERS")
    private short canOperateDrivers;
    @Basic(optional = false)
    @Column(name = "CAN_OPERATE_ZONES")
    private short canOperateZones;
    @Basic(optional = false)
    @Column(name = "CAN_OPERATE_CHANNELS")
    private short canOperateChannels;
    @Basic(optional = false)
    @Column(name = "CAN_BUILD_REPORTS")
    private short canBuildReports;
    @Basic(optional = false)
    @Column(name = "CAN_OPERATE_ALERTS")
    private short canOperateAlerts;
    @Basic(optional = false)
    @Column(name = "CAN_OPERATE_ENERGO")
    private short canOperateEnergo;
    // Like the permission flags, disabled is a short that starts at 0 on a new instance.
    @Basic(optional = false)
    @Column(name = "disabled")
    private short disabled;
    // The balance column is non-optional, and a new instance starts at 0.0 here.
    @Basic(optional = false)
    @Column(name = "balance")
    private double balance;
    // The columns email, phone, realname and surname are marked non-optional but start as null on
    // a new instance. Set them before persisting, through the setters or the full constructor.
    @Basic(optional = false)
    @Column(name = "email")
    private String email;
    @Basic(optional = false)
    @Column(name = "phone")
    private String phone;
    @Basic(optional = false)
    @Column(name = "realname")
    private String realname;
    @Basic(optional = false)
    @Column(name = "surname")
    private String surname;
    // Both contract fields are primitives, so they start at 0 and can never load as null.
    @Basic(optional = false)
    @Column(name = "contract_type")
    private short contractType;
    @Basic(optional = false)
    @Column(name = "ncontract")
    private int ncontract;

    // JPA needs this no-argument constructor to create instances when it materializes rows.
    public Suser() {
    }

    // Builds an instance holding only a key, for example to stand for an existing row. Every other
    // field keeps its default: null, 0 or 0.0.
    public Suser(Integer id) {
        this.id = id;
    }

    // Fills the id and exactly the non-optional columns, leaving owner, picture, spassword, text
    // and xcount null. The arguments follow field declaration order, and many of them are adjacent
    // shorts, so swapping two flags still compiles with no error.
    public Suser(Integer id, short isAdmin, short canEditAccount, short canContactAdmin, short canDelegateObjects, short canBlockEngine, short canEditObjects, short canCreateObjects, short canEditGroups, short canCreateGroups, short canOperateDrivers, short canOperateZones, short canOperateChannels, short canBuildReports, short canOperateAlerts, short canOperateEnergo, short disabled, double balance, String email, String phone, String realname, String surname, short contractType, int ncontract) {
        this.id = id;
        this.isAdmin = isAdmin;
        this.canEditAccount = canEditAccount;
        this.canContactAdmin = canContactAdmin;
        this.canDelegateObjects = canDelegateObjects;
        this.canBlockEngine = canBlockEngine;
        this.canEditObjects = canEditObjects;
        this.canCreateObjects = canCreateObjects;
        this.canEditGroups = canEditGroups;
        this.canCreateGroups = canCreateGroups;
        this.canOperateDrivers = canOperateDrivers;
        this.canOperateZones = canOperateZones;
        this.canOperateChannels = canOperateChannels;
        this.canBuildReports = canBuildReports;
        this.canOperateAlerts = canOperateAlerts;
        this.canOperateEnergo = canOperateEnergo;
        this.disabled = disabled;
        this.balance = balance;
        this.email = email;
        this.phone = phone;
        this.realname = realname;
        this.surname = surname;
        this.contractType = contractType;
        this.ncontract = ncontract;
    }

    // After persist this returns the database-assigned key. Before that it returns whatever was
    // set, which is null for instances made with the no-arg constructor.
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getOwner() {
        return owner;
    }

    public void setOwner(Integer owner) {
        this.owner = owner;
    }

    public Integer getPicture() {
        return picture;
    }

    public void setPicture(Integer picture) {
        this.picture = picture;
    }

    public String getSpassword() {
        return spassword;
    }

    public void setSpassword(String spassword) {
        this.spassword = spassword;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getXcount() {
        return xcount;
    }

    public void setXcount(Integer xcount) {
        this.xcount = xcount;
    }

    public short getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(short isAdmin) {
        this.isAdmin = isAdmin;
    }

    public short getCanEditAccount() {
        return canEditAccount;
    }

    public void setCanEditAccount(short canEditAccount) {
        this.canEditAccount = canEditAccount;
    }

    public short getCanContactAdmin() {
        return canContactAdmin;
    }

    public void setCanContactAdmin(short canContactAdmin) {
        this.canContactAdmin = canContactAdmin;
    }

    public short getCanDelegateObjects() {
        return canDelegateObjects;
    }

    public void setCanDelegateObjects(short canDelegateObjects) {
        this.canDelegateObjects = canDelegateObjects;
    }

    public short getCanBlockEngine() {
        return canBlockEngine;
    }

    public void setCanBlockEngine(short canBlockEngine) {
        this.canBlockEngine = canBlockEngine;
    }

    public short getCanEditObjects() {
        return canEditObjects;
    }

    public void setCanEditObjects(short canEditObjects) {
        this.canEditObjects = canEditObjects;
    }

    public short getCanCreateObjects() {
        return canCreateObjects;
    }

    public void setCanCreateObjects(short canCreateObjects) {
        this.canCreateObjects = canCreateObjects;
    }

    public short getCanEditGroups() {
        return canEditGroups;
    }

    public void setCanEditGroups(short canEditGroups) {
        this.canEditGroups = canEditGroups;
    }

    public short getCanCreateGroups() {
        return canCreateGroups;
    }

    public void setCanCreateGroups(short canCreateGroups) {
        this.canCreateGroups = canCreateGroups;
    }

    public short getCanOperateDrivers() {
        return canOperateDrivers;
    }

    public void setCanOperateDrivers(short canOperateDrivers) {
        this.canOperateDrivers = canOperateDrivers;
    }

    public short getCanOperateZones() {
        return canOperateZones;
    }

    public void setCanOperateZones(short canOperateZones) {
        this.canOperateZones = canOperateZones;
    }

    public short getCanOperateChannels() {
        return canOperateChannels;
    }

    public void setCanOperateChannels(short canOperateChannels) {
        this.canOperateChannels = canOperateChannels;
    }

    public short getCanBuildReports() {
        return canBuildReports;
    }

    public void setCanBuildReports(short canBuildReports) {
        this.canBuildReports = canBuildReports;
    }

    public short getCanOperateAlerts() {
        return canOperateAlerts;
    }

    public void setCanOperateAlerts(short canOperateAlerts) {
        this.canOperateAlerts = canOperateAlerts;
    }

    public short getCanOperateEnergo() {
        return canOperateEnergo;
    }

    public void setCanOperateEnergo(short canOperateEnergo) {
        this.canOperateEnergo = canOperateEnergo;
    }

    // Returns the raw stored short; this class does not interpret it.
    public short getDisabled() {
        return disabled;
    }

    public void setDisabled(short disabled) {
        this.disabled = disabled;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public short getContractType() {
        return contractType;
    }

    public void setContractType(short contractType) {
        this.contractType = contractType;
    }

    public int getNcontract() {
        return ncontract;
    }

    public void setNcontract(int ncontract) {
        this.ncontract = ncontract;
    }

    @Override
    public int hashCode() {
        // Only the id feeds the hash, and a null id adds 0. All unsaved instances therefore hash
        // to 0, and an instance's hash changes once its id is assigned. If it was put into a
        // HashSet before that, it then sits in the wrong bucket.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Suser)) {
            return false;
        }
        Suser other = (Suser) object;
        // Example: ids 5 and 5 pass and return true. Ids 5 and null fail because 5.equals(null) is
        // false. When both ids are null, neither branch fires and the method returns true, so two
        // distinct unsaved instances compare equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the fully qualified class name and the id only, for example
        // "ru.melnonor.dbcontroller.entities.Suser[ id=7 ]", so no other field appears in log
        // output.
        return "ru.melnonor.dbcontroller.entities.Suser[ id=" + id + " ]";
    }

}
