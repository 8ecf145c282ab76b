/*
 * Persistent record of the objects table, extending Inventory, which receives the id. It holds
 * descriptive fields, an alarm state and many associations to settings, schedules, alerts, zones,
 * guards and status records. Most one-to-many links cascade every operation, and the status links
 * also delete orphans. The alarm state is one enum that encodes two flags, alarm and fire. The
 * transient isInAlarm, setInAlarm, isInFire and setInFire methods translate between those flags
 * and the enum, so callers should switch alarms through them rather than set the enum directly.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.melnonor.dbcontroller.entities.enums.AlarmState;

@Entity
@Table(name = "objects")
@XmlRootElement
@NamedQueries({
                  // findByExtId orders by id, so several objects sharing one extId always come
                  // back in the same order.
                  @NamedQuery(name = "ControlledObject.findAll", query = "SELECT c FROM ControlledObject c"),
                  @NamedQuery(name = "ControlledObject.findByExtId", query = "SELECT c FROM ControlledObject c where c.extId = :extId order by c.id")
              })
public class ControlledObject extends Inventory implements Serializable {

    private static final long serialVersionUID = 1L;
    // Name is a required column and must be non-null under Bean Validation.
    @Basic(optional = false)
    @NotNull
    @Column(name = "name")
    private String name;

    @Basic(optional = false)
    @Column(name = "rev")
    private String rev;

    @Basic(optional = false)
    @Column(name = "ext_id")
    private Integer extId;

    // Both imei and dataSourceId are nullable; _isFromIdp is true only when both are present.
    @Column(name = "imei")
    private Long imei;

    @Column(name = "data_source_id")
    private String dataSourceId;

    // With no EnumType given, JPA stores the ordinal, so reordering the AlarmState constants
    // changes how existing rows read. New instances start in NO_ALARM.
    @Enumerated
    @Column(name = "alarm_state", nullable = false)
    private AlarmState alarmState = AlarmState.NO_ALARM;

    @Column(name = "alarm_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date alarmTs;

    @Column(name = "alert_ts")
    @Temporal(TemporalType.TIMESTAMP)
    private Date alertTs;

    // Owning side of the group membership; rows go into object_group_members as (object_id,
    // group_id) pairs.
    @JoinTable(name = "object_group_members", joinColumns = {
                                                                @JoinColumn(name = "object_id", referencedColumnName = "id")
                                                            }, inverseJoinColumns = {
                                                                                       @JoinColumn(name = "group_id", referencedColumnName = "id")
                                                                                   })
    @ManyToMany
    private Collection<ObjectGroup> objectGroupCollection;

    // Cascade ALL: persisting, merging or removing this object applies to its settings too.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "controlledObject")
    private Collection<ObjectSetting> objectSettingCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objectId")
    private Collection<Calibration> calibrationCollection;
    // Required type reference (optional = false); isCan reads the code of this type.
    @JoinColumn(name = "type_id", referencedColumnName = "id")
    @ManyToOne(optional = false)
    private ObjectType typeId;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objectId")
    private Collection<ObjectGroupHistory> objectGroupHistoryCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "controlledObject")
    private Collection<Schedule> scheduleCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "controlledObject")
    private Collection<ClearRouteTask> clearRouteTaskCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objectId")
    private Collection<ObjectAlert> objectAlertCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objectId")
    private Collection<ObjectArea> objectAreaCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objectId")
    private Collection<Picture> pictureCollection;
    // Owning side of zone membership, written to zone_control as (object_id, zone_id) pairs.
    @JoinTable(name = "zone_control", joinColumns = {
                                                        @JoinColumn(name = "object_id", referencedColumnName = "id")
                                                    }, inverseJoinColumns = {
                                                                               @JoinColumn(name = "zone_id", referencedColumnName = "id")
                                                                           })
    @ManyToMany
    private Collection<Zone> zoneCollection;


    // Each alert log row points back through its object field and is cascaded with this object.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "object")
    private Collection<ObjectAlertLog> objectAlertLogCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "controlledObject")
    private Collection<GuardCall> guardCallCollection;
    // Owning side of guard assignment, stored in object_guards as (object_id, guard_id) pairs.
    @JoinTable(name = "object_guards", joinColumns = {
                                                         @JoinColumn(name = "object_id", referencedColumnName = "id")
                                                     }, inverseJoinColumns = {
                                                                                @JoinColumn(name = "guard_id", referencedColumnName = "id")
                                                                            })
    @ManyToMany
    private Collection<Guard> guardCollection;

    // Inverse side with orphan removal: replacing or nulling the status deletes the previous
    // ObjectStatus row on flush.
    @OneToOne(mappedBy = "controlledObject", cascade = CascadeType.ALL, orphanRemoval = true)
    private ObjectStatus status;

    // Orphan removal applies: taking an entry out of this collection deletes that history row.
    @OneToMany(mappedBy = "controlledObject", cascade = CascadeType.ALL, orphanRemoval = true)
    private Collection<ObjectStatusHistory> statusHistoryCollection;



    // Only the settings collection starts as an empty list; every other collection stays null
    // until set or loaded.
    public ControlledObject(Integer id, String name, Integer extId, String rev) {
        super(id);
        this.name = name;
        this.extId = extId;
        this.rev = rev;
        objectSettingCollection = new ArrayList<>();
    }

    // No-argument constructor for JPA; alarmState still starts at NO_ALARM from its initializer.
    public ControlledObject() {
    }

    public ControlledObject(Integer id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public Integer getExtId() {
        return extId;
    }

    public void setExtId(Integer extId) {
        this.extId = extId;
    }

    public Long getImei() {
        return imei;
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public AlarmState getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(AlarmState alarmState) {
        this.alarmState = alarmState;
    }

    public Date getAlarmTs() {
        return alarmTs;
    }

    public void setAlarmTs(Date alarmTs) {
        this.alarmTs = alarmTs;
    }

    public Date getAlertTs() {
        return alertTs;
    }

    public void setAlertTs(Date alertTs) {
        this.alertTs = alertTs;
    }

    // XmlTransient leaves the status out of XML output; the related ObjectStatus maps a link back
    // to this object.
    @XmlTransient
    public ObjectStatus getStatus() {
        return status;
    }

    public void setStatus(ObjectStatus status) {
        this.status = status;
    }

    @XmlTransient
    public Collection<ObjectStatusHistory> getStatusHistoryCollection() {
        return statusHistoryCollection;
    }

    public void setStatusHistoryCollection(Collection<ObjectStatusHistory> statusHistoryCollection) {
        this.statusHistoryCollection = statusHistoryCollection;
    }

    @XmlTransient
    public Collection<ObjectAlertLog> getObjectAlertLogCollection() {
        return objectAlertLogCollection;
    }

    public void setObjectAlertLogCollection(Collection<ObjectAlertLog> objectAlertLogCollection) {
        this.objectAlertLogCollection = objectAlertLogCollection;
    }

    @XmlTransient
    public Collection<ObjectGroup> getObjectGroupCollection() {
        return objectGroupCollection;
    }

    public void setObjectGroupCollection(Collection<ObjectGroup> objectGroupCollection) {
        this.objectGroupCollection = objectGroupCollection;
    }

    @XmlTransient
    public Collection<ObjectSetting> getObjectSettingCollection() {
        return objectSettingCollection;
    }

    public void setObjectSettingCollection(Collection<ObjectSetting> objectSettingCollection) {
        this.objectSettingCollection = objectSettingCollection;
    }

    @XmlTransient
    public Collection<Calibration> getCalibrationCollection() {
        return calibrationCollection;
    }

    public void setCalibrationCollection(Collection<Calibration> calibrationCollection) {
        this.calibrationCollection = calibrationCollection;
    }

    @XmlTransient
    public Collection<ObjectGroupHistory> getObjectGroupHistoryCollection() {
        return objectGroupHistoryCollection;
    }

    public void setObjectGroupHistoryCollection(Collection<ObjectGroupHistory> objectGroupHistoryCollection) {
        this.objectGroupHistoryCollection = objectGroupHistoryCollection;
    }

    @XmlTransient
    public Collection<Schedule> getScheduleCollection() {
        return scheduleCollection;
    }

    public void setScheduleCollection(Collection<Schedule> scheduleCollection) {
        this.scheduleCollection = scheduleCollection;
    }

    @XmlTransient
    public Collection<ClearRouteTask> getClearRouteTaskCollection() {
        return clearRouteTaskCollection;
    }

    public void setClearRouteTaskCollection(Collection<ClearRouteTask> clearRouteTaskCollection) {
        this.clearRouteTaskCollection = clearRouteTaskCollection;
    }

    @XmlTransient
    public Collection<ObjectArea> getObjectAreaCollection() {
        return objectAreaCollection;
    }

    public void setObjectAreaCollection(Collection<ObjectArea> objectAreaCollection) {
        this.objectAreaCollection = objectAreaCollection;
    }

    @XmlTransient
    public Collection<Picture> getPictureCollection() {
        return pictureCollection;
    }

    public void setPictureCollection(Collection<Picture> pictureCollection) {
        this.pictureCollection = pictureCollection;
    }

    // Unlike most associations here, the type has no XmlTransient, so it is included when the
    // object is written as XML.
    public ObjectType getTypeId() {
        return typeId;
    }

    public void setTypeId(ObjectType typeId) {
        this.typeId = typeId;
    }

    @XmlTransient
    public Collection<ObjectAlert> getObjectAlertCollection() {
        return objectAlertCollection;
    }

    public void setObjectAlertCollection(Collection<ObjectAlert> objectAlertCollection) {
        this.objectAlertCollection = objectAlertCollection;
    }

    // Zones carry no XmlTransient, so they appear in the XML output.
    public Collection<Zone> getZoneCollection() {
        return zoneCollection;
    }

    public void setZoneCollection(Collection<Zone> zoneCollection) {
        this.zoneCollection = zoneCollection;
    }

    @XmlTransient
    public Collection<GuardCall> getGuardCallCollection() {
        return guardCallCollection;
    }

    public void setGuardCallCollection(Collection<GuardCall> guardCallCollection) {
        this.guardCallCollection = guardCallCollection;
    }

    @XmlTransient
    public Collection<Guard> getGuardCollection() {
        return guardCollection;
    }

    public void setGuardCollection(Collection<Guard> guardCollection) {
        this.guardCollection = guardCollection;
    }

    @Transient
    @XmlTransient
    public boolean _isFromIdp() {
        // Marked transient, so it is not mapped as a property; it needs both identifiers, and
        // either one alone gives false.
        return imei != null && dataSourceId != null;
    }

    @Transient
    @XmlTransient
    public boolean isCan() {
        // The literal goes first, so a null type code gives false instead of throwing; the match
        // ignores case, so "vc" also counts.
        return typeId != null && "VC".equalsIgnoreCase(typeId.getCode());
    }

    @Transient
    @XmlTransient
    public Boolean isInAlarm() {
        // Every state except NO_ALARM counts, including FIRE_ALARM; for example FIRE_ALARM returns
        // true here and from isInFire.
        return alarmState != AlarmState.NO_ALARM;
    }

    @Transient
    @XmlTransient
    public void setInAlarm(boolean inAlarm) {
        // Turning the alarm on adds the alarm flag: NO_ALARM becomes NO_FIRE_ALARM, FIRE_ALARM
        // becomes FULL_ALARM, and states that already have it stay unchanged. Turning it off
        // resets to NO_ALARM, which clears the fire flag too.
        if (inAlarm) {
            if (alarmState == AlarmState.NO_ALARM) {
                alarmState = AlarmState.NO_FIRE_ALARM;
            } else if (alarmState == AlarmState.FIRE_ALARM) {
                alarmState = AlarmState.FULL_ALARM;
            }
        } else {
            alarmState = AlarmState.NO_ALARM;
        }
    }

    @Transient
    @XmlTransient
    public boolean isInFire() {
        // True for the two states that carry the fire flag, FIRE_ALARM and FULL_ALARM.
        return alarmState == AlarmState.FIRE_ALARM || alarmState == AlarmState.FULL_ALARM;
    }

    @Transient
    public void setInFire(boolean inFire) {
        // Adds the fire flag: NO_ALARM becomes FIRE_ALARM and NO_FIRE_ALARM becomes FULL_ALARM;
        // FIRE_ALARM and FULL_ALARM are left as they are.
        if (inFire) {
            if (alarmState == AlarmState.NO_ALARM) {
                alarmState = AlarmState.FIRE_ALARM;
            } else if (alarmState == AlarmState.NO_FIRE_ALARM) {
                alarmState = AlarmState.FULL_ALARM;
            }
        } else {
            // Fire can be cleared only through setInAlarm(false), which drops both flags at once.
            throw new UnsupportedOperationException("Fire alarm cannot be switched off separately");
        }
    }
}
