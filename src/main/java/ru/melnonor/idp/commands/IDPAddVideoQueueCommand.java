/*
 * Holds the parameters of one video-queue request: a sid, a uuid, a begin/end time range, an
 * archive server, an authorization string and an attempt count. All fields but sid can be changed
 * after construction, and the range can be read back as UTC text.
 */
package ru.melnonor.idp.commands;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class IDPAddVideoQueueCommand extends IDPCommand {
    /**
     * Taken from the constructor's address argument and has no setter, so it stays fixed for the
     * object's life.
     */
    private int sid;
    private String uuid;
    private Date begin;
    private Date end;
    private String archiveServer;
    private String authorization;

    /**
     * Starts at 3 unless setNumAttempts replaces it; this class itself never reads or changes it.
     */
    private int numAttempts = 3;

    private static final DateFormat DT_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public IDPAddVideoQueueCommand(int address, String uuid, Date begin, Date end, String archiveServer, String authorization) {
        this.sid = address;
        this.uuid = uuid;
        this.begin = begin;
        this.end = end;
        this.archiveServer = archiveServer;
        this.authorization = authorization;
    }

    public int getSid() {
        return sid;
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

    public int getNumAttempts() {
        return numAttempts;
    }

    public void setNumAttempts(int numAttempts) {
        this.numAttempts = numAttempts;
    }

    /**
     * Formats begin's epoch milliseconds in UTC, not the JVM zone, so the text is the same on any
     * host; for example 0 ms gives 01.01.1970 00:00:00. A null begin throws NullPointerException.
     */
    public String getBeginStr() {
        return Instant.ofEpochMilli(begin.getTime())
                .atZone(ZoneId.of("UTC")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    }

    /**
     * Same UTC formatting as getBeginStr but for end; a null end throws NullPointerException.
     */
    public String getEndStr() {
        return Instant.ofEpochMilli(end.getTime())
                .atZone(ZoneId.of("UTC")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    }
}
