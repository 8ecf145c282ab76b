/*
 * Holds one device's identity (imei, oid, firmware) with a registration flag, a concurrent map of
 * saved values and a list of integers. equals and hashCode rest on imei alone, so hashed
 * collections treat two instances with the same imei as one device whatever their other fields
 * hold.
 */
package ru.melnonor.idp.connector.json.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RitmJsonDevice implements Serializable{
    private long imei;
    private int oid;
    private String firmware;
    
    /**
     * AtomicBoolean lets a value written by setRegistered on one thread be seen by isRegistered on
     * another without locking.
     */
    private final AtomicBoolean registered = new AtomicBoolean();

    
    /**
     * ConcurrentHashMap rejects null keys and values, so putting null through getSavedState throws
     * NullPointerException.
     */
    private final Map<String, Object> savedState = new ConcurrentHashMap<>();
    
    private final List<Integer> rss = new ArrayList<>();
    
    
    
    public RitmJsonDevice() {
    }
    
    public RitmJsonDevice(long imei, int oid, String firmware) {
        this.imei = imei;
        this.oid = oid;
        this.firmware = firmware;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    /**
     * Both this and getRss return the live collection rather than a copy, so changes made through
     * them alter this device.
     */
    public Map<String, Object> getSavedState() {
        return savedState;
    }
    
    public List<Integer> getRss() {
        return rss;
    }    
    
    public boolean isRegistered(){
        return registered.get();
    }
    
    public void setRegistered(boolean registered){
        this.registered.set(registered);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Folds the 64-bit imei into an int by XORing its high and low halves, then mixes it with
        // the seed: imei = 1 gives 11 * 3 + 1 = 34.
        hash = 11 * hash + (int) (this.imei ^ (this.imei >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a RitmJsonDevice, even
        // with the same imei.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RitmJsonDevice other = (RitmJsonDevice) obj;
        if (this.imei != other.imei) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RitmJsonDevice{" + "imei=" + imei + ", oid=" + oid + ", firmware=" + firmware + '}';
    }
}
