/*
 * Key that extends the expense's account-and-timestamp key with the id of the object charged, so
 * one expense can have one detail row per object.
 */
package ru.melnonor.dbcontroller.entities;

import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import ru.melnonor.dbcontroller.entities.superclasses.BaseAccEntryPK;

/**
 * The key of the expense plus the object charged.
 */
@Embeddable
public class ExpenseDetailsPK extends BaseAccEntryPK {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "object_id")
    private Integer objectId;

    public ExpenseDetailsPK() {
    }

    public ExpenseDetailsPK(AccEntryPK expenseId, Integer objectId) {
        // Copies the account uuid and timestamp out of the expense key; a null expenseId throws
        // NullPointerException here.
        super(expenseId.getAccountUuid(), expenseId.getTs());
        this.objectId = objectId;
    }

    public Integer getObjectId() {
        return objectId;
    }

    @Override
    public int hashCode() {
        // Mixes the inherited hash with the object id's hash, a null objectId adding 0.
        return 31 * super.hashCode() + Objects.hashCode(objectId);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) && Objects.equals(objectId, ((ExpenseDetailsPK) object).objectId);
    }

    @Override
    public String toString() {
        return "entities.ExpenseDetailsPK[ accountUuid=" + accountUuid + ", ts=" + ts + ", objectId=" + objectId + " ]";
    }
}
