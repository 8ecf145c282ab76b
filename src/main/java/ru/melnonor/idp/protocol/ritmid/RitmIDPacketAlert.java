/*
 * Alert packet built from a ContactHistoryRec by copying its fields. The record's event code and
 * alarm flag may already have been rewritten by the translator in the client connector. The no-arg
 * constructor sets only the type and leaves every other field at its default.
 */
package ru.melnonor.idp.protocol.ritmid;

import java.util.Date;

import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

public class RitmIDPacketAlert extends RitmIDPacket {
    // instanceId
    public String idpInstanceId;
    // imei
    public long imei;
    // acid
    public String acid;
    // alert date
    public Date alertDate;
    // receive date
    public Date reciveDate;
    // channel of receive
    public int channel;
    // ACID Alarm
    public boolean alarm;
    // ACID
    public int eventCode;
    // ACID
    public int partitionNum;
    // ACID
    public int zoneNum;
    // firmware version
    public String firmware;

    public RitmIDPacketAlert() {
        type = "alert";
    }

    public RitmIDPacketAlert(int packetNumber, String idpInstanceId, ContactHistoryRec rec) {
        super(packetNumber, "alert");
        this.idpInstanceId = idpInstanceId;
        this.imei = rec.imei;
        this.acid = rec.acid;
        this.alertDate = rec.date;
        this.alarm = rec.alarm;
        this.eventCode = rec.eventCode;
        this.partitionNum = rec.partitionNum;
        this.zoneNum = rec.zoneNum;
        this.firmware = rec.firmware;
        this.channel = rec.channel;
        // The receive date falls back to the alert date when the record has none, so it is null
        // only if both are.
        if (null == rec.receiveDate) {
            this.reciveDate = rec.date;
        } else {
            this.reciveDate = rec.receiveDate;
        }
    }

    public String getIdpInstanceId() {
        return idpInstanceId;
    }

    public long getImei() {
        return imei;
    }

    public String getAcid() {
        return acid;
    }

    public Date getAlertDate() {
        return alertDate;
    }

    public Date getReciveDate() {
        return reciveDate;
    }

    public int getChannel() {
        return channel;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getPartitionNum() {
        return partitionNum;
    }

    public int getZoneNum() {
        return zoneNum;
    }

    public String getFirmware() {
        return firmware;
    }

    @Override
    public String toString() {
        return super.toString() + ": RitmIDPacketAlert{" + "idpInstanceId=" + idpInstanceId + ", imei=" + imei + ", acid=" + acid + ", alertDate=" + alertDate + ", reciveDate=" + reciveDate + ", channel=" + channel + ", alarm=" + alarm + ", eventCode=" + eventCode + ", partitionNum=" + partitionNum + ", zoneNum=" + zoneNum + ", firmware=" + firmware + '}';
    }
}
