/*
 * Decodes one 27-byte history record into position, speed, timestamp, two analog readings, power,
 * an input byte and a record type, optionally checking a byte checksum first. The caller sets the
 * local RID and object id and then calls parse. The checksum is seeded from the local RID, so
 * setLocalRid must come before parse. parse fills every field from fixed offsets and logs them. It
 * returns the checksum verdict, and the decoded values are kept even when that verdict is false.
 */
package ru.melnonor.idp.protocol.voyager;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VoyagerTextHistoryRec {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.VoyagerHistoryRec");

    protected long objectId;
    protected Double lat;
    protected Double lon;
    protected Double speed;
    protected Date date;
    protected int localRid;
    protected int recordType;
    private int an1;
    private int an2;
    private int carPower;
    protected byte ins;
    /**
     * Result of the last checksum check, forced to true when parse is told to skip the check.
     */
    protected boolean crc;

    public static Logger getLogger() {
        return logger;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public long getObjectId() {
        return objectId;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Double getSpeed() {
        return speed;
    }

    public Date getDate() {
        return date;
    }

    public void setLocalRid(int localRid) {
        this.localRid = localRid;
    }

    public int getLocalRid() {
        return localRid;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getAn1() {
        return an1;
    }

    public int getAn2() {
        return an2;
    }

    public int getCarPower() {
        return carPower;
    }

    public byte getIns() {
        return ins;
    }

    /**
     * Multi-byte fields are read big-endian, ByteBuffer's default order; decoding touches bytes
     * 0..25 and the checksum covers bytes 0..26.
     */
    public boolean parse(byte[] record, boolean needCheckCRC) {

        if (needCheckCRC) {
            crc = checkCRC(record); 
        } else {
            crc = true;
        }

        ByteBuffer wrapped = ByteBuffer.wrap(record, 0, 4);
        // Signed 32-bit value divided by 100000, e.g. raw 5575000 gives 55.75; longitude below
        // uses the same scale.
        lat = (double) (wrapped.getInt()) / 100000.0;

        wrapped = ByteBuffer.wrap(record, 4, 4);
        lon = (double) (wrapped.getInt()) / 100000.0;

        wrapped = ByteBuffer.wrap(record, 14, 4);
        // Speed comes from bytes 14..17, after the date and time at 8..13; raw 1000 gives 1000 *
        // 185.2 / 100000 = 1.852.
        speed = (double) (wrapped.getInt()) * 185.2 / 100000.0;

        // Date and time are 24-bit big-endian values, so a zero byte is prepended to fill a
        // four-byte int; each holds decimal digit groups that convertIntDate splits.
        byte[] bDate = {0, record[8], record[9], record[10]};
        wrapped = ByteBuffer.wrap(bDate);
        int pointDate = wrapped.getInt();
        byte[] bTime = {0, record[11], record[12], record[13]};
        wrapped = ByteBuffer.wrap(bTime);
        int pointTime = wrapped.getInt();
        date = convertIntDate(pointDate, pointTime);

        // The high byte keeps its sign while the low byte is masked to 0..255, so bytes 0x01,0x02
        // give 258 and 0xFF,0x00 give -256.
        an1 = record[18]*256 + (record[19] & 0xFF);
        an2 = record[20]*256 + (record[21] & 0xFF);
        carPower = record[22]*256 + (record[23] & 0xFF);
        ins = record[24];
        recordType = record[25];

        logger.log(Level.INFO, "      LAT       -> {0}", lat);
        logger.log(Level.INFO, "      LON       -> {0}", lon);
        logger.log(Level.INFO, "      SPEED     -> {0}", speed);
        logger.log(Level.INFO, "      DATE      -> {0}", date);
        logger.log(Level.INFO, "      AN1       -> {0}", an1);
        logger.log(Level.INFO, "      AN2       -> {0}", an2);
        logger.log(Level.INFO, "      CAR_POWER -> {0}", carPower);
        logger.log(Level.INFO, "      INS       -> {0}", ins);
        logger.log(Level.INFO, "      REC_TYPE  -> {0}", recordType);

        return crc;

    }

    private boolean checkCRC(byte[] record) {

        // The seed adds the RID's two low bytes, e.g. 258 gives 1 + 2 = 3; the 27 record bytes
        // must then bring the running sum to 0 modulo 256.
        short curCRC = (short) (localRid/256 + localRid%256);
        for (int i = 0; i < 27; ++i) {
            curCRC += record[i];
            curCRC &= 0xFF;
        }
        boolean res = (0x00 == (curCRC &= 0xFF));

        if (!res) {
            logger.log(Level.INFO, "ERROR: bad CRC -> {0}", curCRC);
        }
        return res;

    }

    /**
     * Inputs are decimal ddmmyy and hhmmss numbers, e.g. time 123456 splits into 12:34:56; the
     * parts are rebuilt as text and parsed in UTC.
     */
    protected Date convertIntDate(int date, int time) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        int hour = time / 10000;
        int min  = (time % 10000) / 100;
        int sec  = time % 100;
        int day   = date / 10000;
        int month = (date % 10000) / 100;
        int year  = date % 100;

        String sDate = String.format("%02d/%02d/%02dT%02d:%02d:%02dZ", day, month, year, hour, min, sec);

        Date res = null;

        try {
            // SimpleDateFormat places two-digit years in a window around the current date; text it
            // cannot parse is logged and leaves the result null.
            res = simpleDateFormat.parse(sDate);
        } catch (ParseException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return res;

    }

}
