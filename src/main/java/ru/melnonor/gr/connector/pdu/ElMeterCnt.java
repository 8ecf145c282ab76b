/*
 * Defines a command carrying, for one device keyed by a long imei, a map named cnt of string-keyed
 * values. Jackson records the class name under @class.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(
    use = JsonTypeInfo.Id.CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class"
)
public class ElMeterCnt extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = 1L;

    private long imei;
    /**
     * An empty HashMap by default. The three-argument constructor sets only the base fields, so
     * imei stays 0 until setImei is called.
     */
    private Map<String, Object> cnt = new HashMap<>();
    public ElMeterCnt() {
    }

    public ElMeterCnt(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Map<String, Object> getCnt() {
        return cnt;
    }

    public void setCnt(Map<String, Object> cnt) {
        this.cnt = cnt;
    }

    @Override
    public String toString() {
        return super.toString() + ": ElMeterCnt{" + "imei=" + imei + ", cnt=" + cnt + '}';
    }
}
