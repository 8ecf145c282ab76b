/*
 * Data carrier for a command message that holds an imei, a uuid, begin and end times, an archive
 * server and an authorization value. It passes the IDP instance id, sequence number and status on
 * to GeoritmIDPCommand. The @class property lets Jackson restore this exact type from JSON, and
 * the root annotation lets JAXB bind it to XML.
 */
package ru.melnonor.gr.connector.pdu;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class" )
public class AddVideoQueue extends GeoritmIDPCommand {

    /**
     * Primitive long, so an unset imei reads 0 rather than null.
     */
    private long imei;
    private String uuid;
    private Date begin;
    private Date end;
    private String archiveServer;
    private String authorization;

    /**
     * Jackson and JAXB use this no-arg constructor to create instances before filling them through
     * the setters.
     */
    public AddVideoQueue() {
    }

    public AddVideoQueue(String idpInstanceId, int sequenceNumber, Integer status) {
        super(idpInstanceId, sequenceNumber, status);
    }

    public long getImei() {
        return imei;
    }

    public void setImei(long imei) {
        this.imei = imei;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getArchiveServer() {
        return archiveServer;
    }

    public void setArchiveServer(String archiveServer) {
        this.archiveServer = archiveServer;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /**
     * Appends every field after the parent's text, and null fields print as null.
     */
    @Override
    public String toString() {
        return super.toString() + ": AddVideoQueue{" +
                "imei=" + imei +
                ", uuid=" + uuid +
                ", begin=" + begin +
                ", end=" + end +
                ", archiveServer=" + archiveServer +
                ", authorization=" + authorization +
                '}';
    }
}
