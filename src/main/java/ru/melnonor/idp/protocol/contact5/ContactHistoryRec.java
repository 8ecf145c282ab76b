/*
 * Represents one security event record and converts it between text forms. parse reads a
 * 16-character ACID string with an optional date, and parseEx first decodes a hex time prefix. The
 * setObject methods fill in channel online or offline events, and the copy constructors take
 * fields from other records. toAcid and toSurgard write the record back out. The record is
 * Serializable except for sid, and it supplies raw data, login and imei through JsonRawData.
 */
package ru.melnonor.idp.protocol.contact5;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.history.BinContactHistoryRec;
import ru.melnonor.idp.protocol.common.JsonRawData;

public class ContactHistoryRec implements Serializable, JsonRawData {

    private static final long serialVersionUID = 7775252703536096792L;
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.ContactHistoryRec");

    /**
     * Transient, so sid is not kept when the record is serialized.
     */
    public transient String sid;

    public long id;
    public Date date;
    public long oid;
    public boolean alarm;
    public int eventCode;
    public int partitionNum;
    public int zoneNum;
    public byte crc;
    public String acid;
    public int accountCode;

    public boolean mflag = false;

    public long imei; //Уникальный идентификатор устройства
    public String firmware;

    public String phone;
    public int channel;

    public Date receiveDate;
    public String rawData;
    public String jsonLogin;

    //базовый код события доступности по каналу, к нему прибавляется номер канала
    public static final int EVENT_CODE_ONLINE_UNKNOWN = 760;

    public ContactHistoryRec() {
    }

    public ContactHistoryRec(String sid) {
        this.sid = sid;
    }

    /*
     Копи-конструктор из записи contact5 истории
     */
    public ContactHistoryRec(ContactHistoryRec hr) {
        // Copies the event fields plus imei and firmware; sid, mflag, phone, channel, receiveDate,
        // rawData and jsonLogin keep their defaults.
        id = hr.id;
        date = hr.date;
        oid = hr.oid;
        accountCode = hr.accountCode;
        alarm = hr.alarm;
        eventCode = hr.eventCode;
        partitionNum = hr.partitionNum;
        zoneNum = hr.zoneNum;
        crc = hr.crc;
        acid = hr.acid;
        imei = hr.imei;
        firmware = hr.firmware;
    }

    /*
     Копи-конструктор из записи родилки
     */
    public ContactHistoryRec(BinContactHistoryRec hr) {
        // imei and firmware are not taken from the source; acid is rebuilt from the source's
        // fields, with CRC.
        id = hr.id;
        date = hr.date;
        oid = hr.oid;
        accountCode = hr.accountCode;
        alarm = hr.alarm;
        eventCode = hr.eventCode;
        partitionNum = hr.partitionNum;
        zoneNum = hr.zoneNum;
        crc = hr.crc;
        acid = hr.toAcid(true);
    }

    public void parse(String buffer, String sDate) {
        this.acid = buffer;
        // Layout: chars 0-3 are the hex account code, 6 is the alarm flag, 7-9 the event, 10-11
        // the partition, 12-14 the zone and 15 the hex CRC; chars 4-5 are not read. For
        // 1A2B18113001005C this gives account 6699, alarm true, event 130, partition 1, zone 5 and
        // crc 12.
        accountCode = Integer.parseInt(acid.substring(0, 4), 16); // XXXX
        // oid is set equal to the account code, so oidToString reproduces the first four
        // characters.
        oid = accountCode;
        alarm = "1".equals(acid.substring(6, 7)); // R & E               
        eventCode = Integer.parseInt(acid.substring(7, 10), 10); // X(XX)
        partitionNum = Integer.parseInt(acid.substring(10, 12), 10); // XX
        zoneNum = Integer.parseInt(acid.substring(12, 15), 10); // XXX
        crc = (byte) Integer.parseInt(acid.substring(15, 16), 16); // C

        // With no date string, or one that fails to parse, the current time is used.
        if (null == sDate) {
            date = new Date();
        } else {
            // A new formatter is made per call, so no SimpleDateFormat instance is shared between
            // threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy'T'HH:mm:ss'Z'");
            try {
                date = simpleDateFormat.parse(sDate);
            } catch (ParseException ex) {
                logger.log(Level.SEVERE, null, ex);
                date = new Date();
            }
        }
    }

    public void parseEx(String buffer) {
        // The first 12 characters are six hex bytes: hour, minute, second, day, month and year.
        int hour = Integer.parseInt(buffer.substring(0, 2), 16);
        int min = Integer.parseInt(buffer.substring(2, 4), 16);
        int sec = Integer.parseInt(buffer.substring(4, 6), 16);
        int day = Integer.parseInt(buffer.substring(6, 8), 16);
        int month = Integer.parseInt(buffer.substring(8, 10), 16);
        int year = Integer.parseInt(buffer.substring(10, 12), 16);

        String sDate;
        // Each byte is printed as two decimal digits, so hour 0C and minute 1E become 12:30 in the
        // string parse expects.
        sDate = String.format("%02d/%02d/%02dT%02d:%02d:%02dZ",
                day, month, year,
                hour, min, sec
        );

        buffer = buffer.substring(12);
        this.parse(buffer, sDate);
    }

    public void setObjectGprsOnline(boolean online, long oid, int accountCode, int channel) {
        // Passing a null imei leaves the existing imei unchanged.
        setObjectGprsOnline(online, oid, accountCode, null, channel);
    }

    public void setObjectGprsOnline(boolean online, long oid, int accountCode, Long imei, int channel) {
        id = 0;
        date = new Date();
        this.oid = oid;
        this.accountCode = accountCode;
        alarm = !online;
        partitionNum = 0;
        zoneNum = 0;
        crc = 0;
        if (imei != null) {
            this.imei = imei;
        }
        // Offline is recorded as alarm; for example, channel 2 gives event 762.
        this.eventCode = EVENT_CODE_ONLINE_UNKNOWN + channel;
    }

    public void setObjectCsdOnline(boolean online, long oid, int accountCode) {
        // alarm always ends false here whatever online is; only the event code separates online,
        // 999009, from offline, 999010.
        setObjectGprsOnline(true, oid, accountCode, 0);
        if (online) {
            this.eventCode = 999009;
        } else {
            this.eventCode = 999010;
        }
    }

    /*
     Записывает себя в итоговый ACID, с CRC, если includeCrc
     */
    public String toAcid(boolean includeCrc) {
        StringBuilder sb = new StringBuilder();
        // Writes the same layout parse reads, with 18 as chars 4-5 and 1 or 3 for the alarm flag;
        // the example record above gives 1A2B18113001005C.
        sb.append(oidToString())
                .append("18")
                .append(alarm ? "1" : "3")
                .append(String.format("%03d", eventCode))
                .append(String.format("%02d", partitionNum))
                .append(String.format("%03d", zoneNum));
        if (includeCrc) {
            sb.append(String.format("%01X", crc));
        }
        return sb.toString();
    }

    /*
     Выдаёт запись хистори contact5 в описание сурхарда
     */
    public String toSurgard() {
        // Uses E for alarm and R otherwise, with no CRC; the example record gives 5011
        // 181A2BE13001005.
        StringBuilder sb = new StringBuilder("5011 18");
        sb.append(oidToString())
                .append(alarm ? "E" : "R")
                .append(String.format("%03d", eventCode))
                .append(String.format("%02d", partitionNum))
                .append(String.format("%03d", zoneNum));
        return sb.toString();
    }

    public boolean isValid() {
        return Protocol.checkACID(acid);
    }

    public String oidToString() {
        return String.format("%04X", oid);
    }

    @Override
    public String getRawData() {
        return rawData;
    }

    @Override
    public String getLogin() {
        return jsonLogin;
    }

    @Override
    public Long getImei() {
        return imei;
    }

    @Override
    public String toString() {
        return "ContactHistoryRec{" + "id=" + id + ", date=" + date + ", oid=" + oid + ", alarm=" + alarm + ", eventCode=" + eventCode + ", partitionNum=" + partitionNum + ", zoneNum=" + zoneNum + ", crc=" + crc + ", acid=" + acid + ", accountCode=" + accountCode + ", mflag=" + mflag + ", imei=" + imei + ", firmware=" + firmware + '}';
    }
}
