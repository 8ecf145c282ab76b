/*
 * Serves one Arnavi tracker TCP connection. The first read must be a header that carries the
 * device IMEI, and the server answers it with an acknowledgement. Every later read is parsed as a
 * package of packets, and the tag values are grouped by packet time into records. Those records
 * are filled from per-IMEI last known values, turned into numbered history fields and passed as
 * IDPMessage batches to the connector's handler, inside a handler session opened on first use and
 * closed on handler failure or disconnect. Two static maps shared by all processors keep the
 * current connection and last known values per IMEI, so a newer connection for the same IMEI
 * closes the older one and raises an alarm then a restore alert. The owner calls processConnect,
 * then processRead for each received chunk, then processDisconect.
 */
package ru.melnonor.idp.protocol.arnavi;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;

public class ArnaviProcessor
{
    private static final Logger LOGGER = Logger.getLogger(ArnaviProcessor.class.getName());

    /**
     * The first two header bytes are a start marker and one of three accepted protocol versions;
     * version 0x22 gets a short answer without the server time.
     */
    private final byte HEADER_ID_START = (byte)0xFF;
    private final byte HEADER_VERSION_1 = (byte)0x22;
    private final byte HEADER_VERSION_2 = (byte)0x23;
    private final byte HEADER_VERSION_3 = (byte)0x24;
    /**
     * Framing bytes that open and close every answer written back to the device.
     */
    private final byte SERVER_COM_START = (byte)0x7B;
    private final byte SERVER_COM_END = (byte)0x7D;
    /**
     * Packet type byte that ends a package instead of starting another packet.
     */
    private final byte PACKAGE_ID_END = (byte) 0x5D;
    /**
     * Only packets of this type have their tag data decoded; all other packet types are skipped by
     * their length.
     */
    private final byte PACKET_TYPE_TAG = (byte) 0x01;

    /**
     * Event code for the connection-lost (alarm) and connection-restored (non-alarm) alerts sent
     * through prepareAndEmitAlert.
     */
    private final int ALERT_CODE_COMMUNICATION = 760;
    /**
     * Firmware label set on every session and message this processor creates.
     */
    private final String V_FIRMWARE = "V-ARNAVI.000.000.000";

    private final IDPConnector connector;
    private final Connection connection;

    /**
     * Stays null until a valid header is read; processRead uses it to choose header parsing or
     * package parsing.
     */
    private Long imei;
    /**
     * Created lazily by idpSessionGetOrOpen on the first batch and cleared by idpSessionClose, so
     * one connection can go through several handler sessions.
     */
    private String idpSessionId;


    /**
     * Static and shared by all processors: maps each IMEI to its most recent connection, which is
     * how a reconnect finds and closes the previous one.
     */
    private static final Map<Long, Connection> mapImaiConnectionLast = new ConcurrentHashMap<>();
    /**
     * Static per-IMEI last known position values; this class never removes entries, so they carry
     * over across reconnections and fill gaps in later records.
     */
    private static final Map<Long, Map<String, Object>> mapImaiLastVals = new ConcurrentHashMap<>();


    public ArnaviProcessor(IDPConnector connector, Connection connection)
    {
        this.connector = connector;
        this.connection = connection;
    }

    public void processConnect()
    {
        LOGGER.log(Level.FINE, "---- ArnaviProcessor.processConnect() : CONNECT" + "\n connection = " + this.connection);

        // Clearing both fields puts a fresh connection back into header mode with no handler
        // session.
        idpSessionId = null;
        imei = null;
    }

    public void processDisconect()
    {
        LOGGER.log(Level.FINE, "---- ArnaviProcessor.processDisconect() : DISCONNECT" + "\n imei       = " + this.imei + "\n connection = " + this.connection);

        // A null IMEI means no header was ever accepted, so there is no registration, alert or
        // session to undo.
        if (imei == null)
            return;

        handleImeiDisconnect();

        imei = null;
    }

    public void processRead(byte[] reqBytes)
    {
        if (imei == null)
        {
            try
            {
                byte headerIdStart = 0;
                byte headerVersion = 0;
                // Header layout is one start byte, one version byte and an 8-byte IMEI, so at
                // least 10 bytes are needed; shorter input leaves imei null and the connection is
                // closed below.
                if (reqBytes.length >= 10)
                {
                    int iFrom = 0;
                    int iTo = 1;
                    // Converting through hex and BigInteger gives back the same signed byte, so
                    // the comparisons with the byte constants work.
                    headerIdStart = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                    iFrom = iTo;
                    iTo += 1;
                    headerVersion = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                    if (headerIdStart == HEADER_ID_START && (headerVersion == HEADER_VERSION_1 || headerVersion == HEADER_VERSION_2 || headerVersion == HEADER_VERSION_3))
                    {
                        iFrom = iTo;
                        iTo += 8;
                        // The IMEI is little-endian, so the 8 bytes are reversed before parsing;
                        // bytes 01 02 03 04 05 06 07 08 become 0x0807060504030201.
                        imei = new BigInteger(bytesToHex(swapBytes(Arrays.copyOfRange(reqBytes, iFrom, iTo))), 16).longValue();

                        LOGGER.log(Level.FINE, "---- ArnaviProcessor.processRead() : HEADER :\n imei          = " + imei + "\n headerIdStart = " + String.format("0x%02X", headerIdStart) + "\n headerVersion = " + String.format("0x%02X", headerVersion));
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, "---- ArnaviProcessor.processRead() : HEADER : ERROR :\n headerIdStart = " + String.format("0x%02X", headerIdStart) + "\n headerVersion = " + String.format("0x%02X", headerVersion));
                    }
                }

                byte[] answerBytes = null;
                if (imei != null)
                {
                    // Version 0x22 is answered with 7B 00 00 7D; the other two versions get 7B,
                    // length 4, 00, a checksum and the current unix time in four little-endian
                    // bytes, then 7D.
                    if (headerVersion == HEADER_VERSION_1)
                    {
                        answerBytes = new byte[] {SERVER_COM_START, 0x00, 0x00, SERVER_COM_END};
                    }
                    else
                    {
                        // Worked case: time 0x01020304 formats as "01020304", becomes bytes 04 03
                        // 02 01 after swapping, and the checksum is 4+3+2+1 = 0x0A.
                        int unixTimestamp = (int)(new Date().getTime() / 1000);
                        byte[] littleTimeBytes = swapBytes(hexToBytes(String.format("%08X", unixTimestamp)));
                        byte crc8 = controlSum8(littleTimeBytes);
                        answerBytes = new byte[] {SERVER_COM_START, 0x04, 0x00, crc8, littleTimeBytes[0], littleTimeBytes[1], littleTimeBytes[2], littleTimeBytes[3], SERVER_COM_END};
                    }

                    // Registration and the connection alerts happen before the answer is written,
                    // so a previous connection for this IMEI is already closed when the device
                    // gets its acknowledgement.
                    handleImeiConnect();

                    write(answerBytes);
                }
                else
                {
                    // An unrecognised header gets no answer; the connection is simply closed.
                    connection.closeSilently();
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "---- ArnaviProcessor.processRead() : HEADER : ERROR :\n ex = " + ex);

                // Any exception while parsing the header also closes the connection, and imei may
                // already be set at that point.
                connection.closeSilently();
            }
        }
        else
        {
            try
            {
                // A package starts with a package type byte and a parcel number byte; the parcel
                // number is echoed back in the success acknowledgement.
                int iFrom = 0;
                int iTo = 1;
                byte packagePacketType = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo; iTo += 1;
                byte packageParcelNumber = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                // Records are keyed by packet unix time in seconds in arrival order, so packets
                // sharing a second merge into one record and a later tag overwrites an earlier
                // value under the same key.
                Map<Long, Map<String, Object>> mapTimeMapVals = new LinkedHashMap<>();
                // Each packet is type (1 byte), data length (2, little-endian), unix time (4,
                // little-endian), data, and a 1-byte checksum; the loop ends at the 0x5D type
                // byte. Arrays.copyOfRange pads reads past the end with zeros until the start
                // index exceeds the length, where it throws and the catch below sends the 0xFE
                // answer.
                while (true)
                {
                    iFrom = iTo; iTo += 1;
                    byte packetType = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                    if (packetType == PACKAGE_ID_END)
                    {
                        List<Map<String, Object>> listMapVals = new ArrayList<>();
                        for (Long keyTime : mapTimeMapVals.keySet())
                        {
                            Map<String, Object> mapVals = mapTimeMapVals.get(keyTime);
                            Long timestamp = keyTime * 1000L; //переходим на миллисекунды
                            // A second whose packets were all non-tag, or carried no whole tag,
                            // leaves an empty map and produces no record.
                            if (!mapVals.isEmpty())
                            {
                                mapVals.put("timestamp", timestamp);

                                listMapVals.add(mapVals);
                            }
                        }

                        //упорядочиваем списко по возрастанию времени
                        listMapVals = listMapVals.stream().sorted((m1, m2) -> {
                            Long t1 = (Long) m1.get("timestamp");
                            Long t2 = (Long) m2.get("timestamp");
                            return t1.compareTo(t2);
                        }).collect(Collectors.toList());

                        // The result is true when there were no records or when the handler
                        // accepted the batch; only then is the parcel number acknowledged,
                        // otherwise 0xFE is sent in its place.
                        boolean isOk = prepareAndEmitParameters(listMapVals);
                        if (isOk)
                        {
                            byte[] answerBytes = new byte[] {SERVER_COM_START, 0x00, packageParcelNumber, SERVER_COM_END};
                            write(answerBytes);
                        }
                        else
                        {
                            byte[] answerBytes = new byte[] {SERVER_COM_START, 0x00, (byte)0xFE, SERVER_COM_END};
                            write(answerBytes);
                        }

                        break;
                    }

                    iFrom = iTo; iTo += 2;
                    // Worked case: length bytes 0A 00 give 10, which is read below as two 5-byte
                    // tags.
                    int packetDataLength = new BigInteger(bytesToHex(swapBytes(Arrays.copyOfRange(reqBytes, iFrom, iTo))), 16).intValue();
                    iFrom = iTo; iTo += 4;
                    // Packet time is unix seconds; it is multiplied by 1000 only when the record
                    // is built at the package end.
                    long packetUnixTime = new BigInteger(bytesToHex(swapBytes(Arrays.copyOfRange(reqBytes, iFrom, iTo))), 16).longValue();

                    Map<String, Object> mapVals = mapTimeMapVals.get(packetUnixTime); //ищем в каждом пакете, т.к. ключи из mapTimeMapVals пока не прошли через преобразование долей секунды
                    if (mapVals == null)
                    {
                        mapVals = new LinkedHashMap<>();
                        mapTimeMapVals.put(packetUnixTime, mapVals);
                    }

                    if (packetType == PACKET_TYPE_TAG)
                    {
                        // Each tag is one id byte followed by four value bytes, so the count is
                        // the data length divided by 5.
                        int numTags = (int)(packetDataLength / 5);
                        for (int itag = 0; itag < numTags; itag++)
                        {
                            iFrom = iTo; iTo += 1;
                            // The id is read as an unsigned value from 0 to 255, which also
                            // becomes the decimal suffix of unknown tag keys.
                            int tagId = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                            iFrom = iTo; iTo += 4;
                            byte[] tagBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                            switch (tagId)
                            {
                                case 0x03: //Широта
                                {
                                    // The four value bytes are little-endian IEEE 754 float bits,
                                    // decoded with Float.intBitsToFloat and widened to double
                                    // degrees.
                                    Double lat = (double)Float.intBitsToFloat(new BigInteger(bytesToHex(swapBytes(tagBytes)), 16).intValue());

                                    mapVals.put("lat", lat);

                                    break;
                                }
                                case 0x04: //Долгота
                                {
                                    Double lon = (double)Float.intBitsToFloat(new BigInteger(bytesToHex(swapBytes(tagBytes)), 16).intValue());

                                    mapVals.put("lon", lon);

                                    break;
                                }
                                case 0x05: //Передаваемый таг: Круизная скорость (знач 1)
                                {
                                    // The value bytes are unpacked one byte at a time; with bytes
                                    // 5A 0C 35 14, speed is 20 * 1.852 = 37.04, satellites 5 + 3 =
                                    // 8, altitude 12 * 10 = 120 and course 90 * 2 = 180.
                                    Double speed = new BigInteger(bytesToHex(Arrays.copyOfRange(tagBytes, 3, 4)), 16).intValue() * 1.852; //морские узлы - km/h

                                    mapVals.put("speed", speed);

                                    int sumSatelites = new BigInteger(bytesToHex(Arrays.copyOfRange(tagBytes, 2, 3)), 16).intValue();
                                    // The low and high nibbles of this byte are added to give the
                                    // satellite count.
                                    Integer satelites = (sumSatelites & 0xF) + ((sumSatelites & 0xF0) >>> 4);

                                    mapVals.put("satelites", satelites);

                                    Integer alt = new BigInteger(bytesToHex(Arrays.copyOfRange(tagBytes, 1, 2)), 16).intValue() * 10;

                                    mapVals.put("alt", alt);

                                    Integer course = new BigInteger(bytesToHex(Arrays.copyOfRange(tagBytes, 0, 1)), 16).intValue() * 2;

                                    mapVals.put("course", course);

                                    break;
                                }
                                case 0x09: //Передаваемый таг: Дискретная сигнализация (знач 2)
                                {
                                    Integer DS = new BigInteger(bytesToHex(swapBytes(tagBytes)), 16).intValue();
                                    // The value is stored as a 32-character binary string padded
                                    // with leading zeros; DS = 5 gives 29 zeros followed by "101".
                                    mapVals.put("DS", String.format("%32s", Integer.toBinaryString(DS)).replaceAll(" ", "0"));

                                    // Bit 20 sets isAlarm and bit 16 sets isMotion, counting from
                                    // bit 0 as the least significant.
                                    Boolean isAlarm = (((DS >>> 20) & 1) != 0);
                                    mapVals.put("isAlarm", isAlarm);

                                    Boolean isMotion = (((DS >>> 16) & 1) != 0);
                                    mapVals.put("isMotion", isMotion);

                                    break;
                                }
                                default:
                                {
                                    // Unknown tags keep their raw bytes as hex text under "p" plus
                                    // the decimal id, e.g. tag 0x46 becomes "p70" with value
                                    // "{0x01,0x02,0x03,0x04}".
                                    mapVals.put("p" + tagId, printBytes(tagBytes));

                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Moving the offset by the data length keeps the checksum read below
                        // aligned with the next packet boundary.
                        iTo += packetDataLength; //Сразу пропускаем нетеговый пакет без обработки
                    }

                    iFrom = iTo; iTo += 1;
                    // The checksum byte is read to move past it and is only logged.
                    byte packetCrc8 = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                    LOGGER.log(Level.FINE, "---- ArnaviProcessor.processRead() : PACKET :" +
                        "\n imei             = " + imei +
                        "\n idpSessionId     = " + idpSessionId +
                        "\n packetType       = " + String.format("0x%02X", packetType) +
                        "\n packetDataLength = " + packetDataLength +
                        "\n packetUnixTime   = " + packetUnixTime + " time = " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(packetUnixTime * 1000L)) +
                        "\n packetCrc8       = " + String.format("0x%02X", packetCrc8) +
                        "\n mapVals          = " + mapVals);
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "---- ArnaviProcessor.processRead() : PACKAGE : ERROR :" +
                    "\n imei         = " + imei +
                    "\n idpSessionId = " + idpSessionId +
                    "\n ex           = " + ex);

                // Any parse or handler exception in a package is answered with 0xFE while the
                // connection stays open, so the device can send the next package.
                byte[] answerBytes = new byte[] {SERVER_COM_START, 0x00, (byte)0xFE, SERVER_COM_END};
                write(answerBytes);
            }
        }
    }

    /**
     * Turns time-ordered records into one IDPVoyagerHistoryRec per record and sends them as a
     * single batch; returns true for an empty list, otherwise the handler outcome.
     */
    private boolean prepareAndEmitParameters(List<Map<String, Object>> listMapVals)
    {
        boolean isOk = true;

        // An empty list returns before any session is opened, and the caller still acknowledges
        // the parcel number.
        if (listMapVals.isEmpty())
        {
            return isOk;
        }

        // Fetched or created per IMEI and updated while records are processed, so values carry
        // over into later records and later packages.
        Map<String, Object> mapLastVals = mapImaiLastVals.get(imei);
        if (mapLastVals == null)
        {
            mapLastVals = new HashMap<>();
            mapImaiLastVals.put(imei, mapLastVals);
        }

        Integer accountCode = Obj.extIdFromIMEI(imei);
        Integer oid = Obj.extIdFromIMEI(imei);

        List<IDPMessage> listMessages = new ArrayList<>();

        Integer nRec = listMapVals.size();
        for (int iRec = 0; iRec < nRec; iRec++)
        {
            Map<String, Object> mapVals = listMapVals.get(iRec);

            Long valTimestamp = (Long)mapVals.get("timestamp");
            Double valLat = (Double)mapVals.get("lat");
            Double valLon = (Double)mapVals.get("lon");
            Integer valAlt = (Integer)mapVals.get("alt");
            Double valSpeed = (Double)mapVals.get("speed");
            Integer valCourse = (Integer)mapVals.get("course");
            Integer valSatelites = (Integer)mapVals.get("satelites");

            //дополняем последними известнымти параметрами
            Double lastValLat = (Double)mapLastVals.get("lat");
            Double lastValLon = (Double)mapLastVals.get("lon");
            Integer lastValAlt = (Integer)mapLastVals.get("alt");
            Double lastValSpeed = (Double)mapLastVals.get("speed");
            Integer lastValCourse = (Integer)mapLastVals.get("course");
            Integer lastValSatelites = (Integer)mapLastVals.get("satelites");
            // Fill-forward rule for each field: a present value becomes the new last known value,
            // a missing one is taken from the last known value, and it stays missing when neither
            // exists.
            if (valLat != null)
            {
                mapLastVals.put("lat", valLat);
            }
            else if (lastValLat != null)
            {
                valLat = lastValLat;
            }
            if (valLon != null)
            {
                mapLastVals.put("lon", valLon);
            }
            else if (lastValLon != null)
            {
                valLon = lastValLon;
            }
            if (valAlt != null)
            {
                mapLastVals.put("alt", valAlt);
            }
            else if (lastValAlt != null)
            {
                valAlt = lastValAlt;
            }
            if (valSpeed != null)
            {
                mapLastVals.put("speed", valSpeed);
            }
            else if (lastValSpeed != null)
            {
                valSpeed = lastValSpeed;
            }
            if (valCourse != null)
            {
                mapLastVals.put("course", valCourse);
            }
            else if (lastValCourse != null)
            {
                valCourse = lastValCourse;
            }
            if (valSatelites != null)
            {
                mapLastVals.put("satelites", valSatelites);
            }
            else if (lastValSatelites != null)
            {
                valSatelites = lastValSatelites;
            }

            // Fields are stored under numeric keys; the key names come from the inline comments in
            // this method.
            IDPVoyagerHistoryRec hr = new IDPVoyagerHistoryRec(0, oid, accountCode, -1, imei, V_FIRMWARE, new HashMap<>());

            // Record id is the timestamp in whole unix seconds, truncated to int, and is also
            // stored as the origin record id.
            Integer rid = new Long(valTimestamp / 1000).intValue(); //исходный формат даты всегда равен unix time в секундах
            hr.put(4, rid); //RID
            hr.put(1002, rid); //ORIGIN_RID

            Integer recType = 2; //явно указываем тип записи как синхронную (основную)
            hr.put(2, recType.byteValue()); //тип записи: синхронная (основная)

            hr.put(1003, 1); //все точки считаем как в зоне

            if (valLat != null)
            {
                Double lat = wgs84ToNMEA(valLat);
                // Degrees are converted to NMEA DDMM.mmmm and scaled by 100000; 55.75 becomes
                // 5545.0 and then 554500000, while a negative value stores its magnitude with bit
                // 31 set.
                hr.put(5, lat >= 0 ? new Double(lat * 100000).intValue() : (new Double(-lat * 100000).intValue() | (1 << 31))); //в формате NMEA, десятичная точка смещена на 5 знаков вправо, старший бит отрицательного числа равен 1
            }
            if (valLon != null)
            {
                Double lon = wgs84ToNMEA(valLon);
                hr.put(6, lon >= 0 ? new Double(lon * 100000).intValue() : (new Double(-lon * 100000).intValue() | (1 << 31))); //в формате NMEA, десятичная точка смещена на 5 знаков вправо, старший бит отрицательного числа равен 1
            }
            if (valAlt != null)
            {
                Integer alt = valAlt;
                hr.put(11, alt.shortValue()); //ALT
            }
            if (valSpeed != null)
            {
                // The stored speed value is multiplied by 1000 and divided by 1.852, then
                // truncated by intValue.
                Double speed = (valSpeed * 1000) / 1.852; //моское узел переводим в см/сек
                hr.put(9, speed.intValue()); // передаем в см/сек
            }
            if (valCourse != null)
            {
                Integer course = valCourse;
                hr.put(12, course.shortValue()); //COURSE
            }
            if (valSatelites != null)
            {
                Integer satelites = valSatelites;
                hr.put(10, satelites.byteValue()); //число спутников
            }
            // HDOP, VDOP and PDOP are always sent as zero, since the decoded tags carry no
            // dilution values.
            Double hdop = 0D;
            hr.put(13, hdop.intValue()); //HDOP
            Double vdop = 0D;
            hr.put(14, vdop.intValue()); //VDOP
            Double pdop = 0D;
            hr.put(55, pdop.intValue()); //PDOP
            hr.put(1000, 1); //ONRUN

            //признак последней записи в пакете
            if (iRec == nRec - 1)
            {
                // Only the last record of the batch carries true under key 1001.
                hr.put(1001, true);
            }
            else
            {
                hr.put(1001, false);
            }

            Long timestamp = valTimestamp;
            // Date and time fields are built in UTC from the millisecond timestamp with no local
            // offset.
            LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.of("UTC")); //формируем ld в UTC, без сдвига
            // The decimal number passed to toBCD is day*10000 + month*100 + two-digit year, e.g.
            // day 5, month 3 and year ending 24 give 50324.
            int bcdDate = Utils.toBCD(ld.getDayOfMonth() * 10000 + ld.getMonthValue() * 100 + ld.getYear() % 100);
            hr.put(7, bcdDate); //DATE
            // Time is hour*10000 + minute*100 + second before BCD conversion, e.g. 14:07:09 gives
            // 140709.
            int bcdTime = Utils.toBCD(ld.getHour() * 10000 + ld.getMinute() * 100 + ld.getSecond());
            hr.put(8, bcdTime); //TIME

            IDPMessage message = new IDPMessage(connector, hr, idpSessionId);
            message.setImei(imei);
            message.setFirmware(V_FIRMWARE);
            message.setReceiveDate(new Date());
            listMessages.add(message);
        }

        IDPMessage[] messages = listMessages.toArray(new IDPMessage[0]);
        // The whole package goes to the handler as one batch, so a single handler failure makes
        // the whole package fail.
        isOk = idpSessionOnMessages(messages);

        return isOk;
    }

    /**
     * Builds one ContactHistoryRec stamped with the current time rather than a device time and
     * sends it alone; isAlarm true marks the communication loss and false its restore.
     */
    private boolean prepareAndEmitAlert(int code, boolean isAlarm)
    {
        boolean isOk = true;

        Integer accountCode = Obj.extIdFromIMEI(imei);
        Integer oid = Obj.extIdFromIMEI(imei);

        ContactHistoryRec hr = new ContactHistoryRec();

        hr.imei = imei;
        hr.oid = oid;
        hr.accountCode = accountCode;
        hr.alarm = isAlarm;
        hr.eventCode = code;
        hr.zoneNum = 0;
        hr.partitionNum = 0;
        hr.date = new Date();
        hr.crc = 0;
        hr.receiveDate = new Date();
        hr.channel = SessionChannelType.UNKNOWN.getValue();

        IDPMessage message = new IDPMessage(connector, hr, idpSessionId);
        message.setImei(imei);
        message.setFirmware(V_FIRMWARE);
        message.setReceiveDate(new Date());

        IDPMessage[] messages = new IDPMessage[] {message};
        isOk = idpSessionOnMessages(messages);

        LOGGER.log(Level.FINE, "---- ArnaviProcessor.prepareAndEmitAlert() : ALERT :" +
            "\n imei         = " + imei +
            "\n idpSessionId = " + idpSessionId +
            "\n code         = " + code +
            "\n isAlarm      = " + isAlarm);

        return isOk;
    }

    private boolean idpSessionOnMessages(IDPMessage[] messages)
    {
        boolean isOk = true;
        try
        {
            // Opens a handler session on first use; onMessages then gets whatever session id the
            // open step left in place.
            idpSessionGetOrOpen();

            connector.getHandler().onMessages(connector, idpSessionId, imei, messages);

            LOGGER.log(Level.FINE, "---- ArnaviProcessor.idpSessionOntMessages() : ON :" +
                "\n imei         = " + imei +
                "\n idpSessionId = " + idpSessionId +
                "\n count        = " + messages.length);
        }
        catch (IDPMessageHandlerException ex)
        {
            LOGGER.log(Level.SEVERE, "---- ArnaviProcessor.idpSessionOntMessages() : ON : ERROR :" +
                "\n imei         = " + imei +
                "\n idpSessionId = " + idpSessionId +
                "\n count        = " + messages.length +
                "\n ex           = " + ex);

            isOk = false;
            // Closing on a handler exception means the next batch on this connection starts a new
            // session with a new id.
            idpSessionClose();
        }

        return isOk;
    }

    /**
     * Does nothing until an IMEI is known or while a session already exists.
     */
    private void idpSessionGetOrOpen()
    {
        if (imei == null)
            return;

        if (idpSessionId != null)
            return;

        // The id is generated before the open call so the handler receives it; on failure it is
        // reset to null and the next call tries again.
        idpSessionId = UUID.randomUUID().toString();

        Integer oid = Obj.extIdFromIMEI(imei);
        ObjIdent ident = new ObjIdent(imei, oid);
        SessionProps props = new SessionProps();
        props.setFirmware(V_FIRMWARE);

        try
        {
            connector.getHandler().onSessionOpened(connector, idpSessionId, ident, props);

            LOGGER.log(Level.FINE, "---- ArnaviProcessor.idpSessionGetOrOpen() : OPEN :" +
                "\n imei         = " + imei +
                "\n idpSessionId = " + idpSessionId);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "---- ArnaviProcessor.idpSessionGetOrOpen() : OPEN : ERROR :" +
                "\n imei         = " + imei +
                "\n idpSessionId = " + idpSessionId +
                "\n ex           = " + ex);

            idpSessionId = null;
        }
    }

    /**
     * Notifies the handler that the current session closed; a no-op without an IMEI or an open
     * session.
     */
    private void idpSessionClose()
    {
        if (imei == null)
            return;

        if (idpSessionId == null)
            return;

        Integer oid = Obj.extIdFromIMEI(imei);
        ObjIdent ident = new ObjIdent(imei, oid);
        SessionProps props = new SessionProps();
        props.setFirmware(V_FIRMWARE);

        try
        {
            connector.getHandler().onSessionClosed(connector, idpSessionId, ident, props);

            LOGGER.log(Level.FINE, "---- ArnaviProcessor.idpSessionClose() : CLOSE :" +
                "\n imei         = " + imei +
                "\n idpSessionId = " + idpSessionId);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "---- ArnaviProcessor.idpSessionClose() : CLOSE : ERROR :" +
                "\n imei         = " + imei +
                "\n idpSessionId = " + idpSessionId +
                "\n ex           = " + ex);
        }

        // The id is cleared even when the handler throws, so a later batch always opens a fresh
        // session.
        idpSessionId = null;
    }

    /**
     * Registers this connection as the current one for the IMEI; a previous connection is closed
     * and reported with an alarm followed by a restore, and a first connection only sends the
     * restore.
     */
    private void handleImeiConnect()
    {
        ((ArnaviServerConnector)connector).setIsConnect(imei, true);

        // The swap happens before the old connection is closed, so when the old processor handles
        // its disconnect it no longer matches the map and emits no second alarm.
        Connection connectionLast = mapImaiConnectionLast.get(imei);
        mapImaiConnectionLast.put(imei, connection);
        if (connectionLast != null)
        {
            connectionLast.closeSilently();

            prepareAndEmitAlert(ALERT_CODE_COMMUNICATION, true);
        }

        prepareAndEmitAlert(ALERT_CODE_COMMUNICATION, false);

        LOGGER.log(Level.FINE, "---- ArnaviProcessor.handleImeiConnect() : HANDLE : CONNECT :" +
            "\n imei           = " + imei +
            "\n connectionLast = " + connectionLast +
            "\n connection     = " + connection);
    }

    /**
     * Sends the loss alarm and clears the registration only when this connection is still the
     * current one for the IMEI; the handler session is closed in every case.
     */
    private void handleImeiDisconnect()
    {
        Connection connectionLast = mapImaiConnectionLast.get(imei);
        if (connectionLast != null && connectionLast.equals(connection))
        {
            //при повторном подключении, первым приходит сообщение о подключении нового соединения и уже в нем удаляем прошлое соединение
            //в этом методе если получим, что данное соединение было актульным при подключении, удяем формирование алерта дисконекта
            ((ArnaviServerConnector)connector).setIsConnect(imei, false);

            mapImaiConnectionLast.remove(imei);

            prepareAndEmitAlert(ALERT_CODE_COMMUNICATION, true);
        }

        idpSessionClose();

        LOGGER.log(Level.FINE, "---- ArnaviProcessor.handleImeiDisconnect() : HANDLE : DISCONNECT :" +
            "\n imei           = " + imei +
            "\n connectionLast = " + connectionLast +
            "\n connection     = " + connection);
    }


    /**
     * Returns whether the bytes were handed to the connection; when it cannot write, the answer is
     * dropped.
     */
    private boolean write(byte[] ansBytes)
    {
        if (connection.canWrite())
        {
            connection.write(ansBytes);

            return true;
        }

        return false;
    }


    /**
     * Returns a reversed copy and leaves the input unchanged; it turns little-endian fields into
     * big-endian order for hex parsing and the other way round for the time answer.
     */
    private byte[] swapBytes(byte[] inBytes)
    {
        byte[] outBytes = new byte[inBytes.length];
        for (int i = 0; i < inBytes.length; i++)
        {
            outBytes[inBytes.length - 1 - i] = inBytes[i];
        }

        return outBytes;
    }

    /**
     * Works on two-character groups: "A1B2C3" becomes "C3B2A1", and with an odd length the first
     * character is dropped, as "ABCDE" becomes "DEBC".
     */
    private String swapHex(String inHex) //переставляет байты hex-строки в обратном порядке
    {
        String outHex = "";
        for (int i = 0; i < inHex.length() / 2; i++)
        {
            outHex += inHex.substring(inHex.length() - 2 - (i * 2), inHex.length() - (i * 2));
        }

        return outHex;
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Produces two uppercase hex digits per byte with no separators; an empty array gives an empty
     * string.
     */
    private String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking with 0xFF treats negative bytes as 128 to 255, so (byte)0xA0 gives "A0"
            // instead of a sign-extended value.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Each two characters become one byte, so "FF" gives -1; with an odd length the last character
     * is ignored.
     */
    private byte[] hexToBytes(String str)
    {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);

        return bytes;
    }

    /**
     * Byte addition wraps, so 0xFF + 0x02 gives 0x01; an empty array gives 0.
     */
    private byte controlSum8(byte[] src) //сумма байтов по модулю 256
    {
        byte crc8 = 0;
        for (byte b : src)
        {
            crc8 += b;
        }

        return crc8;
    }

    /**
     * Formats bytes as a brace-wrapped comma list of 0xNN values, e.g. {0x01,0xA0}; an empty array
     * gives "{}".
     */
    private String printBytes(byte[] bytes)
    {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++)
        {
            if (ib > 0) out += ",";
            out += String.format("0x%02X", bytes[ib]);
        }
        out += "}";

        return out;
    }

    /**
     * Converts signed decimal degrees to DDMM.mmmm with the sign kept; -33.5 gives -3330.0.
     */
    private double wgs84ToNMEA(double dw)
    {
        //градусы в формат NMEA: ГГММ.мммм
        double dwA = Math.abs(dw);
        // Casting to long drops the fraction, giving the whole degrees of the absolute value.
        double dwG = (long)dwA;
        double dn = (dwG * 100) + ((dwA - dwG) * 60);
        // The sign is reapplied only here, because degrees and minutes are computed on the
        // absolute value.
        return dw > 0 ? dn : -dn;
    }
}
