/*
 * Embeddable composite key of an account UUID and a timestamp, held as fields of BaseAccEntryPK.
 * This subclass adds only constructors and a readable toString.
 */
package ru.melnonor.dbcontroller.entities;

import java.util.Date;

import javax.persistence.Embeddable;

import ru.melnonor.dbcontroller.entities.superclasses.BaseAccEntryPK;

@Embeddable
public class AccEntryPK extends BaseAccEntryPK
{
	private static final long serialVersionUID = 1L;

	/**
	 * JPA needs a no-argument constructor to build the key when loading rows.
	 */
	public AccEntryPK() {
    }

    public AccEntryPK(String accountUuid, Date ts) {
    	super(accountUuid, ts);
    }
    
    @Override
    public String toString() {
        return "entities.AccEntryPK[ accountUuid=" + accountUuid + ", ts=" + ts + " ]";
    }
}
