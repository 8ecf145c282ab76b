/*
 * Composite primary key embedded in an object-setting entity, pairing the object_id and
 * settings_key columns. Both columns are required, and equality and hashing cover both parts
 * together, so JPA can match a key to its row and the key works in maps and sets.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of an object setting: the object and the setting's name.
 */
@Embeddable
public class ObjectSettingPK implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Primitive int, so a key made with the no-arg constructor has object 0 rather than null.
     */
    @Basic(optional = false)
    @Column(name = "object_id")
    private int objectId;
    @Basic(optional = false)
    @Column(name = "settings_key")
    private String settingsKey;

    public ObjectSettingPK() {
    }

    public ObjectSettingPK(int objectId, String settingsKey) {
        this.objectId = objectId;
        this.settingsKey = settingsKey;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getSettingsKey() {
        return settingsKey;
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, settingsKey);
    }

    /**
     * Objects.equals boxes the ints and handles a null settingsKey, so (5, null) matches only (5,
     * null) and never (5, any name).
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ObjectSettingPK)) {
            return false;
        }
        ObjectSettingPK other = (ObjectSettingPK) object;
        return Objects.equals(objectId, other.objectId)
                && Objects.equals(settingsKey, other.settingsKey);
    }

    @Override
    public String toString() {
        return "ru.melnonor.dbcontroller.entities.ObjectSettingPK[ objectId=" + objectId + ", settingsKey=" + settingsKey + " ]";
    }
}
