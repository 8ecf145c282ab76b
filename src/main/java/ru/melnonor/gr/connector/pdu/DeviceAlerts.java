/*
 * Defines a command carrying a list of AlertsDTO records on top of the base command fields, and it
 * can count the entries nested inside those records.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.dbcontroller.dto.AlertsDTO;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class DeviceAlerts extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = -1L;    
    
    /**
     * Starts as an empty list, but setPayload may replace it with null, a case size handles.
     */
    private List<AlertsDTO> payload = new LinkedList<>();

    public DeviceAlerts() {
    }

    public DeviceAlerts(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public List<AlertsDTO> getPayload() {
        return payload;
    }

    public void setPayload(List<AlertsDTO> payload) {
        this.payload = payload;
    }
    
    public int size() {
        // Sums the getSgns entries of each record and skips records whose collection is null. For
        // example, records with 3 entries, 0 entries and null give 3. The long count is narrowed
        // to int.
        return (payload == null) ? 0 : (int)payload.stream().filter(p -> p.getSgns() != null).flatMap(p -> p.getSgns().stream()).count();
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceAlerts{" + "payload=" + payload + '}';
    }

}
