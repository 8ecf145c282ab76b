/*
 * Tracks a block-by-block firmware update for one device, keyed by the same imei as the owning
 * Obj. The counters lastBlock and blockCount drive the derived checks: isWritable while blocks
 * remain, isWriteCompleted when the counter reaches the total, and getUpgradePercent for progress.
 * shiftLastBlock advances the counter. The two version strings are compared to decide whether an
 * upgrade is pending, and syncFirmware makes them equal. The derived getters are marked transient
 * so they are not mapped as columns.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Хранит информацию по обновлению ПО для конкретного объекта.
*/
@Entity
@Table(name = "firmware_objects")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "FirmwareObject.findAll", query = "SELECT f FROM FirmwareObject f"),
    @NamedQuery(name = "FirmwareObject.findByImei", query = "SELECT f FROM FirmwareObject f WHERE f.imei = :imei"),
    @NamedQuery(name = "FirmwareObject.findByUpdating", query = "SELECT f FROM FirmwareObject f WHERE f.updating = :updating"),
    @NamedQuery(name = "FirmwareObject.findByLastBlock", query = "SELECT f FROM FirmwareObject f WHERE f.lastBlock = :lastBlock"),
    @NamedQuery(name = "FirmwareObject.findByBlockCount", query = "SELECT f FROM FirmwareObject f WHERE f.blockCount = :blockCount"),
    @NamedQuery(name = "FirmwareObject.findByOldFirmware", query = "SELECT f FROM FirmwareObject f WHERE f.oldFirmware = :oldFirmware"),
    @NamedQuery(name = "FirmwareObject.findByNewFirmware", query = "SELECT f FROM FirmwareObject f WHERE f.newFirmware = :newFirmware"),
    @NamedQuery(name = "FirmwareObject.findByBeginDate", query = "SELECT f FROM FirmwareObject f WHERE f.beginDate = :beginDate"),
    @NamedQuery(name = "FirmwareObject.findByEndDate", query = "SELECT f FROM FirmwareObject f WHERE f.endDate = :endDate")})
public class FirmwareObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // Primary key and also the join column for obj, so it must be set here directly; the relation
    // itself never writes it.
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "imei")
    private Long imei;

    @Basic(optional = false)
    @NotNull
    @Column(name = "updating")
    private boolean updating;

    // Count of blocks already written; shiftLastBlock adds to it, and the derived checks compare
    // it against blockCount.
    @Basic(optional = false)
    @NotNull
    @Column(name = "last_block")
    private int lastBlock;

    // Total number of blocks in the image. A value of 0 makes isWritable and isWriteCompleted
    // report false and getUpgradePercent return 0.
    @Basic(optional = false)
    @NotNull
    @Column(name = "block_count")
    private int blockCount;

    @Size(max = 50)
    @Column(name = "old_firmware")
    private String oldFirmware;

    @Size(max = 50)
    @Column(name = "new_firmware")
    private String newFirmware;

    @Column(name = "begin_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date beginDate;

    @Column(name = "end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    // Read-only view of the owning Obj: the imei column is written from the imei field, and the
    // object is loaded lazily on first access.
    @JoinColumn(name = "imei", referencedColumnName = "imei", insertable = false, updatable = false)
    @OneToOne(optional = false, fetch = FetchType.LAZY)
    private Obj obj;

    @Column(name = "digest", length = 50)
    private String digest;

    public FirmwareObject() {
    }

    public FirmwareObject(Long imei, boolean updating) {
        this.imei = imei;
        this.updating = updating;
    }

    public Long getImei() {
        return imei;
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public int getLastBlock() {
        return lastBlock;
    }

    public void setLastBlock(int lastBlock) {
        this.lastBlock = lastBlock;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public String getOldFirmware() {
        return oldFirmware;
    }

    public void setOldFirmware(String oldFirmware) {
        this.oldFirmware = oldFirmware;
    }

    public String getNewFirmware() {
        return newFirmware;
    }

    public void setNewFirmware(String newFirmware) {
        this.newFirmware = newFirmware;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    @Transient
    public boolean isFirmwareUpToDate() {
        // Returns false when oldFirmware is null, even if newFirmware is also null.
        return oldFirmware != null && oldFirmware.equals(newFirmware);
    }
    
    @Transient
    public boolean isWritable() {
        // Example: blockCount 150 and lastBlock 149 gives true. At 150 it turns false and
        // isWriteCompleted turns true. With blockCount 0 both stay false.
        return blockCount != 0 && lastBlock < blockCount;
    }
    
    @Transient
    public boolean isWriteCompleted() {
        return blockCount != 0 && lastBlock == blockCount;
    }
    
    @Transient
    public boolean isUpgradable() {
        // Compares the strings lexicographically, character by character, not as version numbers:
        // "2.0" against "1.9" gives true because '2' sorts after '1'. Both fields must be non-null
        // here.
        return newFirmware.compareTo(oldFirmware) > 0;
    }
    
    @Transient
    public int getUpgradePercent() {
        // Integer division truncates: lastBlock 37 of 150 gives 3700 / 150 = 24. A blockCount
        // below 1 returns 0 instead of dividing.
        return blockCount < 1? 0 : lastBlock * 100 / blockCount;
    }
    
    @Transient
    public boolean isUpdateStarted() {
        return lastBlock > 0;
    }
    
    public void shiftLastBlock(int bootSerBlockCount) {
        // Adds the given count with no bound check, so lastBlock can pass blockCount; isWritable
        // and isWriteCompleted are then both false.
        lastBlock += bootSerBlockCount;
    }
    
    public void syncFirmware() {
        // Copies the old version into the new one, after which isFirmwareUpToDate is true whenever
        // oldFirmware is non-null.
        newFirmware = oldFirmware;
    }
    
    @Override
    public int hashCode() {
        int hash = 0;
        // The hash depends only on imei, consistent with equals.
        hash += (imei != null ? imei.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FirmwareObject)) {
            return false;
        }
        FirmwareObject other = (FirmwareObject) object;
        if ((this.imei == null && other.imei != null) || (this.imei != null && !this.imei.equals(other.imei))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Includes obj, whose own toString prints only its imei, so the output does not loop back
        // into this object; printing it can trigger loading of the lazy relation.
        return "FirmwareObject{" + "imei=" + imei + ", updating=" + updating + ", lastBlock=" + lastBlock + ", blockCount=" + blockCount + ", oldFirmware=" + oldFirmware + ", newFirmware=" + newFirmware + ", digest=" + digest + ", beginDate=" + beginDate + ", endDate=" + endDate + ", obj=" + obj + '}';
    }

    
}
