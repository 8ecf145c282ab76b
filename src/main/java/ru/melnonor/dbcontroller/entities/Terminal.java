/*
 * Stores a device keyed by its imei, with a unique inventory number and an optional model.
 * Equality and hashing use imei only.
 */
package ru.melnonor.dbcontroller.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "terminals")
@XmlRootElement
public class Terminal implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * No generator is declared, so the caller must set imei before persisting.
     */
    @Id
    @Column(name = "imei", nullable = false)
    private Long imei;

    /**
     * Required, unique across the table, and at most 25 characters.
     */
    @Column(name = "inv_num", nullable = false, unique = true, length = 25)
    private String inventoryNum;

    @Column(name = "model", length = 50)
    private String model;

    public Long getImei() {
        return imei;
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public String getInventoryNum() {
        return inventoryNum;
    }

    public void setInventoryNum(String inventoryNum) {
        this.inventoryNum = inventoryNum;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Uses instanceof, so a subclass instance with the same imei compares equal. Two terminals
     * without an imei are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Terminal)) return false;

        Terminal terminal = (Terminal) o;

        return imei != null ? imei.equals(terminal.imei) : terminal.imei == null;
    }

    @Override
    public int hashCode() {
        return imei != null ? imei.hashCode() : 0;
    }
}
