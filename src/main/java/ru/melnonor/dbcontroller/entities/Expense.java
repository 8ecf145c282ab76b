/*
 * Accounting entry for the expense table, built on AccEntry, whose id carries the account uuid and
 * timestamp used by the queries. An expense records a required object count and owns a set of
 * ExpenseDetails, one per object id. The details cascade with the expense and are deleted when
 * removed from the set. The range queries can load details eagerly or leave them out.
 */
package ru.melnonor.dbcontroller.entities;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.dbcontroller.entities.superclasses.AccEntry;

@XmlRootElement
@Entity
@Table(name = "expense")
@NamedQueries({
                  // The fetch join returns one row per detail, so DISTINCT folds them back to one
                  // Expense each. BETWEEN includes both ends of the range, and the results are
                  // ordered by timestamp.
                  @NamedQuery(name = "Expense.findAll", query = "SELECT e FROM Expense e")
                  , @NamedQuery(name = "Expense.findByAccountUuid", query = "SELECT e FROM Expense e WHERE e.id.accountUuid = :accountUuid")
                  , @NamedQuery(name = "Expense.findByRangeWithDetails", query = "SELECT DISTINCT e FROM Expense e left outer join fetch e.details ed WHERE e.id.accountUuid = :accountUuid and e.id.ts between :from and :to order by e.id.ts")
                  , @NamedQuery(name = "Expense.findByRange", query = "SELECT e FROM Expense e WHERE e.id.accountUuid = :accountUuid and e.id.ts between :from and :to order by e.id.ts")
                  , @NamedQuery(name = "Expense.findByTs", query = "SELECT e FROM Expense e WHERE e.id.ts = :ts")
                  , @NamedQuery(name = "Expense.comment", query = "SELECT e FROM Expense e WHERE e.comment = :comment")
                  , @NamedQuery(name = "Expense.findByAmount", query = "SELECT e FROM Expense e WHERE e.amount = :amount")})
public class Expense extends AccEntry {
    private static final long serialVersionUID = 1L;

    // Required both by validation and by the column definition, so an expense cannot be saved
    // without a count.
    @NotNull
    @Column(name = "num_objects",
            nullable = false)
    private Integer numObjects;
    // Orphan removal: a detail taken out of this set is deleted on flush, and each detail's
    // expense field holds the back link.
    @OneToMany(mappedBy = "expense", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ExpenseDetails> details;

    public Expense() {
    }

    // Passes the account and the current time to AccEntry.
    public Expense(Account account) {
        super(account, new Date());
    }

    public Integer getNumObjects() {
        return numObjects;
    }

    public void setNumObjects(Integer numObjects) {
        this.numObjects = numObjects;
    }

    public Set<ExpenseDetails> getDetails() {
        return details;
    }

    public void setDetails(Set<ExpenseDetails> details) {
        this.details = details;
    }

    // Each detail copies this expense's id at call time, so the id must already be set. The set is
    // created lazily and sized to the input; for example ids [3, 5] on a new expense add two
    // details keyed by this id with objects 3 and 5. The details' expense field is not filled in
    // here; their key alone names the expense row.
    public void addDetails(Collection<Integer> objectIds) {
        if (details == null) {
            details = new HashSet<>(objectIds.size());
        }
        objectIds.forEach(id -> details.add(new ExpenseDetails(this, id)));
    }

    @Override
    public String toString() {
        // Prints only the composite id, leaving out the count and the details.
        return "entities.Expense[ id=" + id + " ]";
    }

}
