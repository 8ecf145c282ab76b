/*
 * Join record for the expense_details table that ties one expense to one controlled object. Its
 * embedded ExpenseDetailsPK holds the expense id and the object id. Both many-to-one links reuse
 * the key's columns and are marked read-only, so only the key decides what gets stored. Equality
 * and hashing use that key alone.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@Entity
@Table(name = "expense_details")
public class ExpenseDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private ExpenseDetailsPK id;

    /**
     * Read-only view of the object_id column; setting it here changes nothing in the database.
     */
    @ManyToOne
    @JoinColumn(name = "object_id", insertable = false, updatable = false)
    private ControlledObject object;

    /**
     * Joins the expense on account_uuid and ts, the same columns stored in the key; it is
     * read-only, so assigning it does not move the detail to another expense.
     */
    @ManyToOne
    @JoinColumns(
            {
                @JoinColumn(name = "account_uuid", referencedColumnName = "account_uuid", insertable = false, updatable = false),
                @JoinColumn(name = "ts", referencedColumnName = "ts", insertable = false, updatable = false)
            }
    )
    private Expense expense;

    public ExpenseDetails() {
    }

    /**
     * Copies the expense's id at construction and throws NullPointerException if expense is null.
     * A later change to that expense's id is not reflected here.
     */
    public ExpenseDetails(Expense expense, Integer objectId) {
        this.id = new ExpenseDetailsPK(expense.getId(), objectId);
    }

    public ExpenseDetailsPK getId() {
        return id;
    }

    public void setId(ExpenseDetailsPK id) {
        this.id = id;
    }

    @XmlTransient
    public ControlledObject getObject() {
        return object;
    }

    public void setObject(ControlledObject object) {
        this.object = object;
    }

    @XmlTransient
    public Expense getExpense() {
        return expense;
    }

    public void setExpense(Expense expense) {
        this.expense = expense;
    }

    @Transient
    public Integer getObjectId() {
        // Returns null instead of throwing when the key is not set.
        return id == null ? null : id.getObjectId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExpenseDetails)) return false;

        ExpenseDetails that = (ExpenseDetails) o;

        // Two details without keys compare equal; otherwise the keys decide, matching hashCode
        // below.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "entities.ExpenseDetails[ id=" + id + " ]";
    }

}
