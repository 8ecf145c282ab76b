/*
 * Holds partition state for one device: a long imei and a map from integer keys to SttPartitions
 * values. The constructor passes only the header to the parent, and both fields are filled by
 * setters. The map is stored by reference, so changes made to it later appear both here and in
 * toString output.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.bin2.stt.SttPartitions;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class SttPartitionsState extends GeoritmIDPCommand {

    private long imei;
    /**
     * A null map is different from an empty one: toString prints partitionsState=null in the first
     * case and partitionsState={} in the second.
     */
    private Map<Integer, SttPartitions> partitionsState;

    public SttPartitionsState() {
    
    }
    
    public SttPartitionsState(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<Integer, SttPartitions> getPartitionsState() {
        return partitionsState;
    }

    public void setPartitionsState(Map<Integer, SttPartitions> partitionsState) {
        this.partitionsState = partitionsState;
    }

    @Override
    public String toString() {
        return super.toString() + ": SttPartitionsState{" +
                "imei=" + imei +
                ", partitionsState=" + partitionsState +
                '}';
    }
}
