/*
 * Maps one row of the translations table: a value translated from translateFrom to translateTo,
 * scoped to a from_id/to_id pair that also links the row to a RouteTable. The three-part key lives
 * in the embedded TranslationPK, so identity, equality and hashing all defer to it. The from_id
 * and to_id columns are shared by the key and the routeTable join, and only the key writes them.
 */
package ru.melnonor.idp.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "translations")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Translation.findAll", query = "SELECT t FROM Translation t")})
public class Translation implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected TranslationPK translationPK;
    @Column(name = "translate_to")
    private String translateTo;
    // Both join columns are marked insertable and updatable false, so the provider reads the
    // RouteTable through them but writes from_id and to_id only from translationPK; setting
    // routeTable alone does not change those columns.
    @JoinColumns({
        @JoinColumn(name = "from_id", referencedColumnName = "from_id", insertable = false, updatable = false),
        @JoinColumn(name = "to_id", referencedColumnName = "to_id", insertable = false, updatable = false)})
    @ManyToOne(optional = false)
    private RouteTable routeTable;

    public Translation() {
    }

    public Translation(TranslationPK translationPK) {
        this.translationPK = translationPK;
    }

    // Builds the embedded key directly; translateTo and routeTable stay null until their setters
    // are called.
    public Translation(int fromId, int toId, String translateFrom) {
        this.translationPK = new TranslationPK(fromId, toId, translateFrom);
    }

    public TranslationPK getTranslationPK() {
        return translationPK;
    }

    public void setTranslationPK(TranslationPK translationPK) {
        this.translationPK = translationPK;
    }

    public String getTranslateTo() {
        return translateTo;
    }

    public void setTranslateTo(String translateTo) {
        this.translateTo = translateTo;
    }

    public RouteTable getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(RouteTable routeTable) {
        this.routeTable = routeTable;
    }

    @Override
    public int hashCode() {
        // The hash comes only from the key, matching equals; a null key hashes to 0.
        int hash = 0;
        hash += (translationPK != null ? translationPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Translation)) {
            return false;
        }
        Translation other = (Translation) object;
        // Keys are compared by TranslationPK.equals, and two instances that both have a null key
        // count as equal.
        if ((this.translationPK == null && other.translationPK != null) || (this.translationPK != null && !this.translationPK.equals(other.translationPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.melnonor.idp.entities.Translation[ translationPK=" + translationPK + " ]";
    }
    
}
