/*
 * Holds the composite primary key of a translations row: the from_id and to_id integers plus the
 * translate_from text, all non-optional columns. Translation embeds it and relies on its equals
 * and hashCode for identity.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TranslationPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "from_id")
    private int fromId;
    @Basic(optional = false)
    @Column(name = "to_id")
    private int toId;
    @Basic(optional = false)
    @Column(name = "translate_from")
    private String translateFrom;

    public TranslationPK() {
    }

    /**
     * No check is made on the arguments, so a null translateFrom is stored as is.
     */
    public TranslationPK(int fromId, int toId, String translateFrom) {
        this.fromId = fromId;
        this.toId = toId;
        this.translateFrom = translateFrom;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public int getToId() {
        return toId;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public String getTranslateFrom() {
        return translateFrom;
    }

    public void setTranslateFrom(String translateFrom) {
        this.translateFrom = translateFrom;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Sums the two ids and the string hash with int wrap-around; for (1, 2, "a") that is 1 + 2
        // + 97 = 100, and swapping the ids gives the same hash, which equals still tells apart.
        hash += (int) fromId;
        hash += (int) toId;
        hash += (translateFrom != null ? translateFrom.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TranslationPK)) {
            return false;
        }
        TranslationPK other = (TranslationPK) object;
        if (this.fromId != other.fromId) {
            return false;
        }
        if (this.toId != other.toId) {
            return false;
        }
        // translateFrom is compared null-safely: two null values match, a null and a non-null
        // value do not.
        if ((this.translateFrom == null && other.translateFrom != null) || (this.translateFrom != null && !this.translateFrom.equals(other.translateFrom))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.TranslationPK[ fromId=" + fromId + ", toId=" + toId + ", translateFrom=" + translateFrom + " ]";
    }
    
}
