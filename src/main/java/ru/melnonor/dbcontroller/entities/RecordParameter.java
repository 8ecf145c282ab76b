/*
 * JPA entity for the record_parameters table, holding one encoded value per pair of record and
 * parameter. The composite key RecordParameterPK carries record_id and parameter_id. val_type and
 * val hold the code and bytes that the inherited put writes and get reads. The link to its Record
 * reuses the record_id column and is read-only from that side.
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
@Table(name = "record_parameters")
@XmlRootElement
@NamedQueries(
{
@NamedQuery(name = "RecordParameter.findAll", query = "SELECT r FROM RecordParameter r")
})
public class RecordParameter extends ParameterStateRecord implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   // Composite key; _recordId and _parameterId read from it and throw NullPointerException while
   // it is null.
   @EmbeddedId
   protected RecordParameterPK recordParameterPK;
   
   @Basic(optional = false)
   @Column(name = "val_type")
   private short valType;
   
   // Stored as a large object and declared required, so it must be set, for example through put,
   // before the row is persisted.
   @Basic(optional = false)
   @Column(name = "val")
   @Lob
   private byte[] val;
   
   // Mapped with insertable and updatable false, so record_id is written only from the key, and
   // setRecord does not change which record the row belongs to. It is kept out of XML output.
   @XmlTransient
   @JoinColumn(name = "record_id", referencedColumnName = "ID", insertable = false, updatable = false)
   @ManyToOne(optional = false)
   private Record record;

   public RecordParameter()
   {
   }

   public RecordParameter(final RecordParameterPK recordParameterPK)
   {
      this.recordParameterPK = recordParameterPK;
   }

   public RecordParameter(final RecordParameterPK recordParameterPK, final byte[] val)
   {
      this.recordParameterPK = recordParameterPK;
      this.val = val;
   }

   // Builds the key from its two parts.
   public RecordParameter(final long recordId, final int parameterId)
   {
      this.recordParameterPK = new RecordParameterPK(recordId, parameterId);
   }

   public RecordParameterPK getRecordParameterPK()
   {
      return recordParameterPK;
   }

   public void setRecordParameterPK(final RecordParameterPK recordParameterPK)
   {
      this.recordParameterPK = recordParameterPK;
   }

   @Override
   public short getValType()
   {
      return valType;
   }

   @Override
   public void setValType(final short valType)
   {
      this.valType = valType;
   }

   @Override
   public byte[] getVal()
   {
      return val;
   }

   @Override
   public void setVal(final byte[] val)
   {
      this.val = val;
   }

   @Override
   public Long _recordId()
   {
      return getRecordParameterPK().getRecordId();
   }

   public Record getRecord()
   {
      return record;
   }

   public void setRecord(final Record record)
   {
      this.record = record;
   }

   // Hash and equality rest on the key alone; two instances whose keys are both null compare
   // equal.
   @Override
   public int hashCode()
   {
      int hash = 0;
      hash += (recordParameterPK != null ? recordParameterPK.hashCode() : 0);
      return hash;
   }

   @Override
   public boolean equals(Object object)
   {
      // TODO: Warning - this method won't work in the case the id fields are not set
      if( !(object instanceof RecordParameter))
      {
         return false;
      }
      RecordParameter other = (RecordParameter)object;
      if((this.recordParameterPK == null && other.recordParameterPK != null) || (this.recordParameterPK != null && !this.recordParameterPK.equals(
	      other.recordParameterPK)))
      {
         return false;
      }
      return true;
   }

   @Override
   public String toString()
   {
      return "ru.melnonor.dbcontroller.entities.RecordParameter[ recordParameterPK=" + recordParameterPK + " ]";
   }

   @Override
   public Integer _parameterId()
   {
      return getRecordParameterPK().getParameterId();
   }
}
