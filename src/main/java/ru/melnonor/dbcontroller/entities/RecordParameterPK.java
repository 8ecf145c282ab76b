/*
 * Embeddable composite key of a record parameter row, made of the record ID and the parameter ID
 * and compared field by field in equals.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class RecordParameterPK implements Serializable
{
   @Basic(optional = false)
   @Column(name = "record_id")
   private long recordId;
   
   @Basic(optional = false)
   @Column(name = "parameter_id")
   private int parameterId;

   public RecordParameterPK()
   {
   }

   public RecordParameterPK(final long recordId, final int parameterId)
   {
      this.recordId = recordId;
      this.parameterId = parameterId;
   }

   public long getRecordId()
   {
      return recordId;
   }

   public void setRecordId(final long recordId)
   {
      this.recordId = recordId;
   }

   public int getParameterId()
   {
      return parameterId;
   }

   public void setParameterId(final int parameterId)
   {
      this.parameterId = parameterId;
   }

   @Override
   public int hashCode()
   {
      // Sum of the two parts after recordId is narrowed to int, which keeps its low 32 bits. Keys
      // (5, 7) and (7, 5) both hash to 12, and recordId 4294967297 hashes like 1.
      int hash = 0;
      hash += (int)recordId;
      hash += (int)parameterId;
      return hash;
   }

   @Override
   public boolean equals(Object object)
   {
      // TODO: Warning - this method won't work in the case the id fields are not set
      if( !(object instanceof RecordParameterPK))
      {
         return false;
      }
      RecordParameterPK other = (RecordParameterPK)object;
      if(this.recordId != other.recordId)
      {
         return false;
      }
      if(this.parameterId != other.parameterId)
      {
         return false;
      }
      return true;
   }

   @Override
   public String toString()
   {
      return "ru.melnonor.dbcontroller.entities.RecordParameterPK[ recordId=" + recordId + ", parameterId=" + parameterId + " ]";
   }
}
