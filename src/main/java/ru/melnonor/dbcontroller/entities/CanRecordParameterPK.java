/*
 * Composite key for a parameter row: the owning record's ID plus the parameter ID, both
 * primitives, compared field by field in equals.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class CanRecordParameterPK implements Serializable
{
    @Basic(optional = false)
    @Column(name = "record_id")
    private long recordId;
    @Basic(optional = false)
    @Column(name = "parameter_id")
    private int parameterId;

    /**
     * Needed by JPA; both IDs default to 0.
     */
    public CanRecordParameterPK()
    {
    }

    public CanRecordParameterPK(long recordId, int parameterId)
    {
        this.recordId = recordId;
        this.parameterId = parameterId;
    }

    public long getRecordId()
    {
        return recordId;
    }

    public void setRecordId(long recordId)
    {
        this.recordId = recordId;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public void setParameterId(int parameterId)
    {
        this.parameterId = parameterId;
    }

    /**
     * Adds the two IDs after casting recordId to int, which keeps only its low 32 bits. So
     * recordId 10 with parameterId 3 gives 13, and recordId 3 with parameterId 10 also gives 13.
     * Such keys share a hash bucket, but equals still tells them apart.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (int) recordId;
        hash += (int) parameterId;
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof CanRecordParameterPK)) {
            return false;
        }
        CanRecordParameterPK other = (CanRecordParameterPK) object;
        if (this.recordId != other.recordId) {
            return false;
        }
        if (this.parameterId != other.parameterId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "ru.melnonor.dbcontroller.entities.CanRecordParameterPK[ recordId=" + recordId + ", parameterId=" + parameterId + " ]";
    }
    
}
