/*
 * Base for parameter entries that store one typed value as a byte array plus a short type code,
 * with subclasses supplying the storage through the abstract accessors. put picks the code from
 * typeMap by the value's exact class and encodes the value. get reads the code back and decodes
 * the bytes into the matching type. Codes 1 to 8 cover byte arrays, the boxed numbers and strings;
 * any other Serializable gets code 0 and goes through Java object serialization.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

public abstract class ParameterStateRecord
{
   /**
    * Class-to-code table for the types encoded directly; it is wrapped unmodifiable, so no entries
    * can be added after class loading.
    */
   protected static Map<Class, Short> typeMap;
   
      static
      {
         final Map<Class, Short> map = new HashMap<Class, Short>();
         
         map.put(byte[].class, Short.valueOf((short)1));
         map.put(Byte.class, Short.valueOf((short)2));
         map.put(Short.class, Short.valueOf((short)3));
         map.put(Integer.class, Short.valueOf((short)4));
         map.put(Long.class, Short.valueOf((short)5));
         map.put(Float.class, Short.valueOf((short)6));
         map.put(Double.class, Short.valueOf((short)7));
         map.put(String.class, Short.valueOf((short)8));
         
         typeMap = Collections.unmodifiableMap(map);
      }
      
public abstract short getValType();

   public abstract void setValType(short valType);

   public abstract byte[] getVal();
   
   public abstract void setVal(byte[] val);
   
   public abstract Long _recordId();

   public void put(final Serializable value) throws java.io.IOException
   {
      // The lookup uses value.getClass() exactly, so a class missing from the table gets 0. A null
      // value throws NullPointerException here.
      setValType((short)(null != typeMap.get(value.getClass()) ? typeMap.get(value.getClass()) : 0));

      byte[] val = null;

      // A byte array is stored as is, without a copy, so later changes to the caller's array show
      // up in the stored value.
      if(value instanceof byte[])
	val = (byte [])value;
      else
      {
	 // Numbers are written little-endian at their natural width: an Integer of 258 becomes bytes
	 // 02 01 00 00, a Short takes 2 bytes and a Long 8. Float and Double are stored as their IEEE
	 // bit patterns in 4 and 8 bytes.
	 if(value instanceof Byte)
	 {
	    val = new byte[1];
	    val[0] = ((Byte)value).byteValue();
	 }
	 else
	    if(value instanceof Short)
	       val = ByteBuffer.allocate(Short.SIZE / Byte.SIZE)
		    .order(ByteOrder.LITTLE_ENDIAN)
		    .putShort(((Short)value).shortValue()).array();
	    else
	       if(value instanceof Integer)
		  val = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE)
			  .order(ByteOrder.LITTLE_ENDIAN)
			  .putInt(((Integer)value).intValue()).array();
	       else
		  if(value instanceof Long)
		     val = ByteBuffer.allocate(Long.SIZE / Byte.SIZE)
			     .order(ByteOrder.LITTLE_ENDIAN)
			     .putLong(((Long)value).longValue()).array();
		  else
		     if(value instanceof Float) 
			val = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putInt(Float.floatToIntBits(((Float)value).floatValue())).array();
		     else
			if(value instanceof Double)
			   val = ByteBuffer.allocate(Long.SIZE / Byte.SIZE)
				   .order(ByteOrder.LITTLE_ENDIAN)
				   .putLong(Double.doubleToLongBits(((Double)value).doubleValue())).array();
			else
			   if(value instanceof String)
			   {
			      try
			      {
				 val = ((String)value).getBytes("UTF-8");
			      }
			      catch(java.io.UnsupportedEncodingException e)
			      {
				 //will never happens
			      }
			   }
			   else
			   {
			      // Fallback for any other Serializable: the whole object is written with Java
			      // serialization and read back by the default branch of get.
			      final java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

			      try (final java.io.ObjectOutputStream objectOut = new java.io.ObjectOutputStream(baos))
			      {
				 objectOut.writeObject(value);
			      }

			      val = baos.toByteArray();
			   }
      }

      setVal(val);
   }

   /**
    * Decodes by type code, the reverse of put: each code uses the same width and little-endian
    * order that put wrote. The cast to T is unchecked, so asking for the wrong type fails with
    * ClassCastException where the caller uses the result.
    */
   @SuppressWarnings("unchecked")
   public <T> T get() throws java.io.IOException, ClassNotFoundException
   {
      Object ret = null;

      final byte[] val = getVal();
      
      switch(getValType())
      {
	 case 1:
	    ret = val;
	    break;

	 case 2:
	    // Reads only the first byte; an empty array throws ArrayIndexOutOfBoundsException.
	    ret = Byte.valueOf(val[0]);
	    break;

	 case 3:
	    ret = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getShort();
	    break;

	 case 4:
	    ret = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getInt();
	    break;

	 case 5:
	    ret = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getLong();
	    break;

	 case 6:
	    ret = Float.intBitsToFloat(ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getInt());
	    break;

	 case 7:
	    ret = Double.longBitsToDouble(ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getLong());
	    break;

	 case 8:
	    ret = new String(val, "UTF-8");
	    break;

	 // Any code outside 1 to 8, including the 0 that put gives unmapped classes, is read as
	 // serialized Java object bytes.
	 default:
	    final java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream(val);

	    try (final java.io.ObjectInputStream objectIn = new java.io.ObjectInputStream(byteStream))
	    {
	       ret = objectIn.readObject();
	    }
      }

      return (T)ret;
   }

   /**
    * Kept out of JPA mapping and XML output; subclasses return the parameter part of their key.
    */
   @Transient
   @XmlTransient
   public abstract Integer _parameterId();
}
