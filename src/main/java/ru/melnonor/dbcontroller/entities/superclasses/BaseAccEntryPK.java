/*
 * Base for the embeddable keys of account entries, holding the account_uuid and ts columns that
 * subclasses inherit. Equality and hashing cover both parts and require exactly the same class.
 */
package ru.melnonor.dbcontroller.entities.superclasses;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Key of an account entry: the account plus the entry's timestamp.
 */
@MappedSuperclass
public abstract class BaseAccEntryPK implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "account_uuid")
    protected String accountUuid;
    /**
     * Stored as a full timestamp, so the time of day is part of the key, not just the date.
     */
    @Basic(optional = false)
    @Column(name = "ts")
    @Temporal(TemporalType.TIMESTAMP)
    protected Date ts;

    public BaseAccEntryPK() {
    }

    public BaseAccEntryPK(String accountUuid, Date ts) {
        this.accountUuid = accountUuid;
        this.ts = ts;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public Date getTs() {
        return ts;
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountUuid, ts);
    }

    /**
     * Compares with getClass rather than instanceof, so keys of two different subclasses with the
     * same uuid and ts are unequal, even though their hashes match.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        BaseAccEntryPK other = (BaseAccEntryPK) object;
        return Objects.equals(accountUuid, other.accountUuid) && Objects.equals(ts, other.ts);
    }
}
