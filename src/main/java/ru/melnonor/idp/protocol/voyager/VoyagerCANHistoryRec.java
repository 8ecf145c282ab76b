/*
 * Decodes one 66-byte binary history record from a CAN-equipped Voyager. It fills the inherited
 * coordinates, time, speed, inputs and record type, plus its own CAN values such as fuel, engine
 * speed, hours, distance and axle load. Multi-byte values are read big-endian, either by hand as
 * high*256+low or through ByteBuffer, whose default order is big-endian. parse logs every decoded
 * field and returns whether the record's byte checksum holds. The fields are filled even when the
 * checksum fails.
 */
package ru.melnonor.idp.protocol.voyager;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VoyagerCANHistoryRec extends VoyagerTextHistoryRec {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.VoyagerCANHistoryRec");
    
    private static final int RECORD_LENGTH = 66;
    
    private int     vehiclePower;
    private byte    fuelLevel;          // уровень топлива
    private int     fuelRate;           // расход топлива
    private int     engineSpeed;        // скорость двигателя
    private int     engineHours;        // моточасы двигателя
    private int     vehicleDistance;    // пробег по CAN шине
    private int     axleWeight;         // вес на оси
    private byte    engineTemp;         // температура двигателя
    private byte    axleNumber;         // N контрольной оси
    private int     fuelLevelLiters;    // литры топлива
    private int     fuelRateSumm;       // расход топлива общий
    private byte    perimetr;
    private byte    transmission;
    private byte    engineRegims;
    
    public boolean parse(byte[] record) {
        
        // A record shorter than RECORD_LENGTH is rejected before any field changes. A longer array
        // is accepted, and only its first 66 bytes are read.
        if (record == null || record.length < RECORD_LENGTH) {
            logger.log(Level.INFO, "ERROR: bad record length -> {0}", record == null ? 0 : record.length);
            return false;
        }
        
        crc = checkCRC(record);
        
        // Unsigned 16-bit big-endian: bytes 0x01 0x02 give 1*256+2 = 258. Masking with 0xff keeps
        // a byte such as 0x80 from turning negative.
        localRid = (record[0] & 0xff) * 256 + (record[1] & 0xff);
        
        ByteBuffer wrapped = ByteBuffer.wrap(record, 2, 4);
        // A signed 32-bit value divided by 100000, so a raw 5576543 becomes 55.76543.
        lat = wrapped.getInt() / 100000.0;

        wrapped = ByteBuffer.wrap(record, 6, 4);
        lon = wrapped.getInt() / 100000.0;

        // Date and time are 3-byte fields. A leading zero byte pads each one to four bytes, so
        // getInt reads it as an unsigned 24-bit value before convertIntDate combines the two.
        byte[] bDate = new byte[]{0, record[10], record[11], record[12]};
        wrapped = ByteBuffer.wrap(bDate);
        int pointDate = wrapped.getInt();
        
        byte[] bTime = new byte[]{0, record[13], record[14], record[15]};
        wrapped = ByteBuffer.wrap(bTime);
        int pointTime = wrapped.getInt();
        
        date = convertIntDate(pointDate, pointTime);
        
        // Unsigned 16-bit raw speed times 0.1852; for example, a raw 1000 gives 185.2.
        speed = ((record[16] & 0xff) * 256 + (record[17] & 0xff)) * 185.2 / 1000.0;
        
        vehiclePower = (record[18] & 0xff) * 256 + (record[19] & 0xff);
        
        // Single-byte fields are kept as signed Java bytes, so values above 127 read as negative.
        fuelLevel = record[20];

        fuelRate = (record[21] & 0xff) * 256 + (record[22] & 0xff);
        
        engineSpeed = (record[23] & 0xff) * 256 + (record[24] & 0xff);
        
        // Engine hours, vehicle distance and total fuel rate are signed 32-bit big-endian
        // integers.
        wrapped = ByteBuffer.wrap(record, 25, 4);
        engineHours = wrapped.getInt();
        
        wrapped = ByteBuffer.wrap(record, 29, 4);
        vehicleDistance = wrapped.getInt();

        axleWeight = (record[33] & 0xff) * 256 + (record[34] & 0xff);
        
        engineTemp = record[35];
        
        // Byte 36 is skipped, and bytes 47 to 62 are not decoded.
        axleNumber = record[37];
        
        fuelLevelLiters = (record[38] & 0xff) * 256 + (record[39] & 0xff);

        wrapped = ByteBuffer.wrap(record, 40, 4);
        fuelRateSumm = wrapped.getInt();
        
        perimetr = record[44];
        
        transmission = record[45];
        
        engineRegims = record[46];
        
        // Offsets 63 and 64 hold inputs and record type. Byte 65 takes part only in the checksum.
        ins = record[63];
        
        recordType = record[64];
        
        logger.log(Level.INFO, "      RID               -> {0}", localRid);
        logger.log(Level.INFO, "      LAT               -> {0}", lat);
        logger.log(Level.INFO, "      LON               -> {0}", lon);
        logger.log(Level.INFO, "      DATE              -> {0}", date);
        logger.log(Level.INFO, "      SPEED             -> {0}", speed);
        logger.log(Level.INFO, "      VEHICLE_POWER     -> {0}", vehiclePower);
        logger.log(Level.INFO, "      FUEL_LEVEL        -> {0}", fuelLevel);
        logger.log(Level.INFO, "      FUEL_RATE         -> {0}", fuelRate);
        logger.log(Level.INFO, "      ENGINE_SPEED      -> {0}", engineSpeed);
        logger.log(Level.INFO, "      ENGINE_HOURS      -> {0}", engineHours);
        logger.log(Level.INFO, "      VEHICLE_DISTANCE  -> {0}", vehicleDistance);
        logger.log(Level.INFO, "      AXLE_WEIGHT       -> {0}", axleWeight);
        logger.log(Level.INFO, "      ENGINE_TEMP       -> {0}", engineTemp);
        logger.log(Level.INFO, "      AXLE_NUMBER       -> {0}", axleNumber);
        logger.log(Level.INFO, "      FUEL_LEVEL_LITRES -> {0}", fuelLevelLiters);
        logger.log(Level.INFO, "      FUEL_RATE_SUMM    -> {0}", fuelRateSumm);
        logger.log(Level.INFO, "      PERIMETR          -> {0}", perimetr);
        logger.log(Level.INFO, "      TRANSMISSION      -> {0}", transmission);
        logger.log(Level.INFO, "      ENGINE_REGIMS     -> {0}", engineRegims);
        logger.log(Level.INFO, "      INS               -> {0}", ins);
        logger.log(Level.INFO, "      REC_TYPE          -> {0}", recordType);
        
        // Reports the checksum result, not whether decoding succeeded; the fields above are set
        // either way.
        return crc;
        
    }

    // Проверка CRC исторической записи
    private boolean checkCRC(byte[] record) {
        // Sums the first 66 bytes modulo 256, keeping only the low byte after each addition. The
        // record is valid when the sum ends at 0; for example, if the other bytes sum to 0x37, the
        // last byte must be 0xC9.
        short curCRC = 0;
        for(int i=0;i<RECORD_LENGTH;i++) {
            curCRC += record[i];
            curCRC = (short) ((curCRC) & 0xff);
        }
        boolean res = (0 == ((curCRC)&0xff));
        if(!res)
            logger.log(Level.INFO, "ERROR: bad CRC -> {0}",curCRC);
        return res;      
    }
    
}
