/*
 * Maps one row of can_record_parameters: a typed value stored as a byte array, keyed by the record
 * ID and parameter ID pair held in CanRecordParameterPK. Each row points back to its CanRecord
 * through record, which is the owning side of CanRecord's parameter list, while the record_id
 * column itself is written from the embedded key. _recordId and _parameterId read the key to serve
 * the ParameterStateRecord contract, and equality and hashing follow the key alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "can_record_parameters")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "CanRecordParameter.findAll", query = "SELECT r FROM CanRecordParameter r")})
public class CanRecordParameter extends ParameterStateRecord implements Serializable
{
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected CanRecordParameterPK canRecordParameterPK;
    @Basic(optional = false)
    @Column(name = "val_type")
    private short valType;
    @Basic(optional = false)
    @Column(name = "val")
    @Lob
    private byte[] val;
    
    // record_id is also mapped by the embedded key, so this mapping is read-only: JPA writes the
    // column from canRecordParameterPK.recordId, and setting record alone does not change which
    // record the row belongs to.
    @XmlTransient
    @JoinColumn(name = "record_id", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private CanRecord record;

    public CanRecordParameter()
    {
    }

    public CanRecordParameter(CanRecordParameterPK canRecordParameterPK)
    {
        this.canRecordParameterPK = canRecordParameterPK;
    }

    public CanRecordParameter(CanRecordParameterPK recordParameterPK, byte[] val)
    {
        this.canRecordParameterPK = recordParameterPK;
        this.val = val;
    }

    // Builds the key from the raw IDs; val stays null even though its column is required.
    public CanRecordParameter(long recordId, int parameterId)
    {
        this.canRecordParameterPK = new CanRecordParameterPK(recordId, parameterId);
    }

    public CanRecordParameterPK getCanRecordParameterPK()
    {
        return canRecordParameterPK;
    }

    public void setCanRecordParameterPK(CanRecordParameterPK recordParameterPK)
    {
        this.canRecordParameterPK = recordParameterPK;
    }

    @Override
    public short getValType()
    {
        return valType;
    }

    @Override
    public void setValType(short valType)
    {
        this.valType = valType;
    }

    @Override
    public byte[] getVal()
    {
        return val;
    }

    @Override
    public void setVal(byte[] val)
    {
        this.val = val;
    }

    // Throws NullPointerException if no key is set; the primitive record ID is boxed into a Long.
    @Override
    public Long _recordId()
    {
        return getCanRecordParameterPK().getRecordId();
    }

    public CanRecord getRecord()
    {
        return record;
    }

    public void setRecord(CanRecord record)
    {
        this.record = record;
    }

    

    // Delegates to the key's hash; a parameter with no key hashes to 0 and is equal to any other
    // keyless parameter.
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (canRecordParameterPK != null ? canRecordParameterPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof CanRecordParameter)) {
            return false;
        }
        CanRecordParameter other = (CanRecordParameter) object;
        if ((this.canRecordParameterPK == null && other.canRecordParameterPK != null) || (this.canRecordParameterPK != null && !this.canRecordParameterPK.equals(other.canRecordParameterPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "CanRecordParameter{" + "canRecordParameterPK=" + canRecordParameterPK + ", valType=" + valType + ", val=" + val + '}';
    }

    @Override
    public Integer _parameterId()
    {
        return getCanRecordParameterPK().getParameterId();
    }
    
}
