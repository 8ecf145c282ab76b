/*
 * Maps one alert raised for a controlled object and stored in object_alerts, with two timestamps,
 * an alarm flag, area and zone, closing data and optional external id and info text. The object
 * and the alert message are each mapped twice: an entity link that writes the column, and a
 * read-only Integer mirror of the same column that gives the raw id without loading the entity.
 * setAlertMessage copies the alarm flag and group name from the message, and copy builds an
 * unsaved duplicate. An AlertChannelInfo child holds the foreign key and follows the alert on
 * every cascade.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Object alerts
 */
@Entity
@Table(name = "object_alerts")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "ObjectAlert.findAll", query = "SELECT o FROM ObjectAlert o")
    , @NamedQuery(name = "ObjectAlert.findById", query = "SELECT o FROM ObjectAlert o WHERE o.id = :id")
    , @NamedQuery(name = "ObjectAlert.findByAlertTs", query = "SELECT o FROM ObjectAlert o WHERE o.alertTs = :alertTs")
    , @NamedQuery(name = "ObjectAlert.findByRecivedAt", query = "SELECT o FROM ObjectAlert o WHERE o.recivedAt = :recivedAt")
    , @NamedQuery(name = "ObjectAlert.findByIsAlarm", query = "SELECT o FROM ObjectAlert o WHERE o.isAlarm = :isAlarm")
    , @NamedQuery(name = "ObjectAlert.findByClosedAt", query = "SELECT o FROM ObjectAlert o WHERE o.closedAt = :closedAt")
    , @NamedQuery(name = "ObjectAlert.findByCloseComment", query = "SELECT o FROM ObjectAlert o WHERE o.closeComment = :closeComment")
    , @NamedQuery(name = "ObjectAlert.findByExtId", query = "SELECT o FROM ObjectAlert o WHERE o.extId = :extId")})
public class ObjectAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    // Filled by the database identity column, so it stays null until the alert is persisted.
    // hashCode and equals depend on it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Long id;
    @Basic(optional = false)
    @Column(name = "alert_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date alertTs;
    // This required timestamp is separate from alertTs. setReceivedAndTs sets both to one date,
    // and getShiftedReceivedDate offsets from this one.
    @Basic(optional = false)
    @Column(name = "recived_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date recivedAt;
    @Basic(optional = false)
    @Column(name = "is_alarm")
    private boolean isAlarm;
    @Column(name = "area")
    private Integer area;
    @Column(name = "area_zone")
    private Integer areaZone;
    @Size(max = 255)
    @Column(name = "group_name")
    private String groupName;
    @Column(name = "closed_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date closedAt;
    @Size(max = 4096)
    @Column(name = "close_comment")
    private String closeComment;
    @Column(name = "ext_id")
    private Integer extId;
    @Column(name = "info")
    private String info;

    /*reference to object*/
    @JoinColumn(name = "object_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ControlledObject objectId;
    // Read-only mirror of object_id, filled on load and never written; set objectId to change the
    // object. It can be null on a new alert, which is why getObjId falls back to the entity.
    @Column(name = "object_id", insertable = false, updatable = false)
    private Integer idObject;
    @JoinColumn(name = "alert_message_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private AlertMessage alertMessageId;
    /*reference field*/
    @Column(name = "alert_message_id", insertable = false, updatable = false)
    private Integer idAlertMessage;
    // The child side owns the mapping. orphanRemoval deletes the child row when this field is
    // replaced or set to null.
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "objectAlert")
    private AlertChannelInfo channelInfo;

    // Neither stored nor marshalled. It starts at -1 until setGroupId is called, and copy carries
    // it over.
    @Transient
    @XmlTransient
    private int groupId = -1;

    public ObjectAlert() {
    }

    public ObjectAlert(Long id) {
        this.id = id;
    }

    // Sets only the four scalar fields. The object and message links, which the table also
    // requires, must still be set before persisting.
    public ObjectAlert(Long id, Date alertTs, Date receivedAt, boolean isAlarm) {
        this.id = id;
        this.alertTs = alertTs;
        this.recivedAt = receivedAt;
        this.isAlarm = isAlarm;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getAlertTs() {
        return alertTs;
    }

    public void setAlertTs(Date alertTs) {
        this.alertTs = alertTs;
    }

    public Date getRecivedAt() {
        return recivedAt;
    }

    public void setRecivedAt(Date recivedAt) {
        this.recivedAt = recivedAt;
    }

    public boolean getIsAlarm() {
        return isAlarm;
    }

    public void setIsAlarm(boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public Integer getArea() {
        return area;
    }

    public void setArea(Integer area) {
        this.area = area;
    }

    public Integer getAreaZone() {
        return areaZone;
    }

    public void setAreaZone(Integer areaZone) {
        this.areaZone = areaZone;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    public String getCloseComment() {
        return closeComment;
    }

    public void setCloseComment(String closeComment) {
        this.closeComment = closeComment;
    }

    public Integer getExtId() {
        return extId;
    }

    public void setExtId(Integer extId) {
        this.extId = extId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public ControlledObject getObjectId() {
        return objectId;
    }

    public void setObjectId(ControlledObject objectId) {
        this.objectId = objectId;
    }

    public AlertMessage getAlertMessageId() {
        return alertMessageId;
    }

    public void setAlertMessageId(AlertMessage alertMessageId) {
        this.alertMessageId = alertMessageId;
    }

    @XmlTransient
    public Integer getIdObject() {
        return idObject;
    }

    public void setIdObject(Integer idObject) {
        this.idObject = idObject;
    }

    @XmlTransient
    public Integer getIdAlertMessage() {
        return idAlertMessage;
    }

    public void setIdAlertMessage(Integer idAlertMessage) {
        this.idAlertMessage = idAlertMessage;
    }

    @XmlTransient
    public AlertChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(AlertChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    @Transient
    @XmlTransient
    public Integer getObjId() {
        // Prefers the loaded column value and falls back to the linked object's id. This covers
        // alerts read from the database as well as new ones where only objectId was set. Returns
        // null when neither is present.
        return idObject == null ? (objectId == null ? null : objectId.getId()) : idObject;
    }

    // Leaves id, channelInfo and idAlertMessage unset, so the result is a new unsaved alert for
    // the same object and message. The Date fields are assigned by reference, so both alerts share
    // the same Date instances.
    public ObjectAlert copy() {
        ObjectAlert oa = new ObjectAlert();
        oa.alertTs = this.alertTs;
        oa.recivedAt = this.recivedAt;
        oa.isAlarm = this.isAlarm;
        oa.area = this.area;
        oa.areaZone = this.areaZone;
        oa.groupName = this.groupName;
        oa.closedAt = this.closedAt;
        oa.closeComment = this.closeComment;
        oa.extId = this.extId;
        oa.info = this.info;
        oa.objectId = this.objectId;
        // Uses getObjId rather than the field, so the copy keeps the object id even when the
        // source had only objectId set.
        oa.idObject = this.getObjId();
        oa.alertMessageId = this.alertMessageId;
        oa.groupId = this.groupId;
        return oa;
    }

    // am must not be null, because its alarm flag and group name are read at once. Any earlier
    // isAlarm and groupName values are overwritten.
    @Transient
    public void setAlertMessage(AlertMessage am) {
        this.alertMessageId = am;
        this.isAlarm = alertMessageId.isAlarm();
        this.groupName = alertMessageId.getGroupName();
    }

    // Adds the given seconds to the receipt time: 90 gives a date 90,000 ms later, and a negative
    // value shifts it back. recivedAt must be set, or this throws NullPointerException.
    @Transient
    public Date getShiftedReceivedDate(int seconds) {
        return new Date(recivedAt.getTime() + TimeUnit.SECONDS.toMillis(seconds));
    }

    @Transient
    public void setReceivedAndTs(Date date) {
        this.alertTs = date;
        this.recivedAt = date;
    }

    @Transient
    public boolean isVisible() {
        return alertMessageId != null && alertMessageId.isIsVisible();
    }

    @Transient
    public int getCode() {
        // Returns 0 when no message is linked, which is the same result as a message whose code is
        // 0.
        return alertMessageId == null ? 0 : alertMessageId.getCode();
    }

    @Transient
    public int getZoneNum() {
        // Returns 0 for a null zone, so no zone and zone 0 cannot be told apart.
        return areaZone == null ? 0 : areaZone;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    // The hash is the id's hash, or 0 before an id exists, so an alert's hash changes once persist
    // assigns its id.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ObjectAlert)) {
            return false;
        }
        ObjectAlert other = (ObjectAlert) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "entities.ObjectAlert[ id=" + id + " ]";
    }

}
