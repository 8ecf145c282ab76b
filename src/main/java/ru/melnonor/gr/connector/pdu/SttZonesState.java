/*
 * Holds zone state for one device: a long imei and a list of SttZones. It has the same layout as
 * SttPartitionsState except that it uses a list instead of a map, so entries are kept in list
 * order with no keys. The constructor passes only the header to the parent, and the setters store
 * the list by reference.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.bin2.stt.SttZones;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class SttZonesState extends GeoritmIDPCommand {

    private long imei;
    private List<SttZones> zonesState;

    public SttZonesState() {
    
    }
    
    public SttZonesState(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public List<SttZones> getZonesState() {
        return zonesState;
    }

    public void setZonesState(List<SttZones> zonesState) {
        this.zonesState = zonesState;
    }

    /**
     * A null list prints as zonesState=null, and an empty one prints as zonesState=[].
     */
    @Override
    public String toString() {
        return super.toString() + ": SttZonesState{" +
                "imei=" + imei +
                ", zonesState=" + zonesState +
                '}';
    }
}
