/*
 * Composite key of a type_properties row, pairing an integer type id with a property key of 1 to
 * 50 characters; TypeProperty embeds it and uses its equals and hashCode as entity identity.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Embeddable
public class TypePropertyPK implements Serializable {
    @Basic(optional = false)
    @NotNull
    @Column(name = "type_id")
    private int typeId;
    /**
     * The size limit is checked by Bean Validation, so a 51-character key is rejected at
     * validation time, not by setPropertyKey.
     */
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(name = "property_key")
    private String propertyKey;

    public TypePropertyPK() {
    }

    public TypePropertyPK(int typeId, String propertyKey) {
        this.typeId = typeId;
        this.propertyKey = propertyKey;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Adds typeId and the key's string hash; for typeId 4 and key "k" the result is 4 + 107 =
        // 111.
        hash += (int) typeId;
        hash += (propertyKey != null ? propertyKey.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TypePropertyPK)) {
            return false;
        }
        TypePropertyPK other = (TypePropertyPK) object;
        if (this.typeId != other.typeId) {
            return false;
        }
        // Null-safe comparison: two null keys match, null against non-null does not.
        if ((this.propertyKey == null && other.propertyKey != null) || (this.propertyKey != null && !this.propertyKey.equals(other.propertyKey))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.dbcontroller.entities.TypePropertyPK[ typeId=" + typeId + ", propertyKey=" + propertyKey + " ]";
    }
    
}
