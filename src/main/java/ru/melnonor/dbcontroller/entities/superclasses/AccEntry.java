/*
 * Shared JPA mapping for account entry entities: subclasses inherit an embedded AccEntryPK key
 * together with the amount and comment columns.
 */
package ru.melnonor.dbcontroller.entities.superclasses;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

import ru.melnonor.dbcontroller.entities.AccEntryPK;
import ru.melnonor.dbcontroller.entities.Account;

/**
 * An entry of an account, keyed by the account and the time of the entry.
 */
@MappedSuperclass
public abstract class AccEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected AccEntryPK id;
    @Column(name = "amount")
    private BigDecimal amount;
    @Column(name = "comment")
    private String comment;

    public AccEntry() {
    }

    /**
     * Builds the key from the account's uuid and the given time, so the account must not be null,
     * and two entries for one account at the same ts share a key.
     */
    public AccEntry(Account account, Date ts) {
        this.id = new AccEntryPK(account.getUuid(), ts);
    }

    public AccEntryPK getId() {
        return id;
    }
}
