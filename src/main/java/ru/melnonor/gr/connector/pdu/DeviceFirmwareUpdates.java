/*
 * Defines a command carrying, for one device keyed by a long imei, a map of firmware update data
 * and a Locale. Jackson serializes it with its class name under @class, so it can be rebuilt from
 * JSON read as a GeoritmIDPCommand.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class DeviceFirmwareUpdates extends GeoritmIDPCommand {

    private static final long serialVersionUID = -2480753334368115830L;    
    
    private long imei;
    /**
     * The no-argument constructor keeps the JVM default locale. The four-argument constructor
     * overwrites it, even when given null.
     */
    private Locale locale = Locale.getDefault();
    /**
     * Starts as an empty HashMap. Neither constructor sets imei, so imei stays 0 until setImei is
     * called or a deserializer fills it.
     */
    private Map<String, Object> firmwareUpdates = new HashMap<>();
    public DeviceFirmwareUpdates() {
    }

    public DeviceFirmwareUpdates(String idpInstanceId, int sequenceNumber, Integer status, Locale locale) {
        super(idpInstanceId, sequenceNumber, status);
        this.locale = locale;
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Map<String, Object> getFirmwareUpdates() {
        return firmwareUpdates;
    }

    public void setFirmwareUpdates(Map<String, Object> firmwareUpdates) {
        this.firmwareUpdates = firmwareUpdates;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceFirmwareUpdates{" + "imei=" + imei + ", locale=" + locale + ", firmwareUpdates=" + firmwareUpdates + '}';
    }
}
