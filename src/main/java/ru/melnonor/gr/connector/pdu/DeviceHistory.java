/*
 * Defines a command carrying a list of HistoryDTO records with the base fields from
 * GeoritmIDPCommand. Jackson writes it with an @class property naming the concrete type.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.dbcontroller.dto.HistoryDTO;

@XmlRootElement
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class"
)
public class DeviceHistory extends GeoritmIDPCommand {
    
    private static final long serialVersionUID = -1L;    
    
    /**
     * An empty LinkedList by default, so callers can add records through getPayload without
     * calling setPayload first.
     */
    private List<HistoryDTO> payload = new LinkedList<>();

    public DeviceHistory() {
    }

    public DeviceHistory(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public List<HistoryDTO> getPayload() {
        return payload;
    }

    public void setPayload(List<HistoryDTO> payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return super.toString() + ": DeviceHistory{" + "payload=" + payload + '}';
    }   
}
