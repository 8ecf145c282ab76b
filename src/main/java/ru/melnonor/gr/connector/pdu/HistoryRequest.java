/*
 * Holds a history command for one device: a boxed imei, a from date, an int limit and a route list
 * of ObjectStateRecord entries. The constructor passes only the header to the parent, so all four
 * fields start at their defaults (null, null, 0, null) and each has to be set through its setter.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.melnonor.dbcontroller.entities.ObjectStateRecord;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class HistoryRequest extends GeoritmIDPCommand {
    /**
     * Boxed Long, unlike the primitive imei in the other commands here, so an unset value is null
     * rather than 0, and unboxing it while null throws.
     */
    private Long imei;
    private Date from;
    /**
     * A primitive int, so it reads 0, not null, when it was never set.
     */
    private int limit;
    private List<ObjectStateRecord> route;

    public HistoryRequest() {
    }

    public HistoryRequest(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public Long getImei() {
        return imei;
    }

    public void setImei(Long imei) {
        this.imei = imei;
    }

    public Date getFrom() {
        return from;
    }

    /**
     * The Date reference is stored as given, and Date is mutable, so later changes to the caller's
     * Date object also change this field.
     */
    public void setFrom(Date from) {
        this.from = from;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<ObjectStateRecord> getRoute() {
        return route;
    }

    public void setRoute(List<ObjectStateRecord> route) {
        this.route = route;
    }

    @Override
    public String toString() {
        return super.toString() + ": HistoryRequest{" +
                "imei=" + imei +
                ", from=" + from +
                ", limit=" + limit +
                ", route=" + route +
                '}';
    }
}
