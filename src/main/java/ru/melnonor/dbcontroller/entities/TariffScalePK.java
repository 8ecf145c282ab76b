/*
 * Composite key of a tariff scale row: the tariff version id and a number of objects, both
 * required columns. It can be built from the two values or from a TariffVersion. Equality requires
 * the same concrete class and both parts equal.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TariffScalePK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "tariff_version_id", nullable = false)
    private Integer tariffVersionId;

    @Column(name = "num_objects", nullable = false)
    private Integer numObjects;

    public TariffScalePK() {
    }

    public TariffScalePK(Integer tariffVersionId, Integer numObjects) {
        this.tariffVersionId = tariffVersionId;
        this.numObjects = numObjects;
    }

    /**
     * Copies tariffVersion.getId() at construction, so later changes to the version's id are not
     * seen. A null tariffVersion throws NullPointerException.
     */
    public TariffScalePK(TariffVersion tariffVersion, Integer numObjects) {
        this(tariffVersion.getId(), numObjects);
    }

    public Integer getTariffVersionId() {
        return tariffVersionId;
    }

    public void setTariffVersionId(Integer tariffVersionId) {
        this.tariffVersionId = tariffVersionId;
    }

    public Integer getNumObjects() {
        return numObjects;
    }

    public void setNumObjects(Integer numObjects) {
        this.numObjects = numObjects;
    }

    /**
     * The getClass check means an instance of a subclass never equals a TariffScalePK.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TariffScalePK that = (TariffScalePK) o;

        if (tariffVersionId != null ? !tariffVersionId.equals(that.tariffVersionId) : that.tariffVersionId != null)
            return false;
        return numObjects != null ? numObjects.equals(that.numObjects) : that.numObjects == null;

    }

    /**
     * Example: version 4 with 10 objects gives 31*4+10 = 134. A null part counts as 0.
     */
    @Override
    public int hashCode() {
        int result = tariffVersionId != null ? tariffVersionId.hashCode() : 0;
        result = 31 * result + (numObjects != null ? numObjects.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "entities.TariffScalePK[ tariffVersionId=" + tariffVersionId + ", numObjects=" + numObjects + " ]";
    }
}
