/*
 * Decodes one TCP device session that uses two framings: header-wrapped NTCB frames for the
 * handshake and the field-configuration request, and 0x7E-prefixed FLEX frames that carry
 * telemetry records. processRead picks a branch from the marker bytes. The handshake stores the
 * IMEI, the config frame fixes which record fields are present and how many bytes one record
 * takes, and later record frames are cut up with that layout. The records become history records,
 * are sent to the connector's handler inside a lazily opened session, and are acknowledged with a
 * checksum. Two static maps, shared by all instances, track the newest connection and the last
 * record per IMEI, so a reconnect closes the older socket and emits communication alerts.
 */
package ru.melnonor.idp.protocol.navtelecom;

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
import java.util.stream.Stream;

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

public class NavtelecomProcessor
{
    private final static Logger LOGGER = Logger.getLogger(NavtelecomProcessor.class.getName());
    /**
     * Event code of every alert this class emits. It is sent with alarm true when a newer
     * connection replaces this IMEI's connection or when the current connection disconnects, and
     * with alarm false after each handshake.
     */
    private final int ALERT_CODE_COMMUNICATION = 760;
    /**
     * Firmware string attached to every outgoing message and to the session properties passed on
     * open and close.
     */
    private final String V_FIRMWARE = "V-NAVT.000.000.000";

    private final IDPConnector connector;
    private final Connection connection;
    /**
     * Set by the handshake frame and null before it and after disconnect. The session methods
     * return early while it is null, and it keys both shared static maps.
     */
    private Long imei;
    /**
     * Id of the handler session that idpSessionGetOrOpen opens lazily; null means no session is
     * open, so the next emit opens a new one.
     */
    private String idpSessionId;
    /**
     * Field numbers present in every record, in ascending order, filled by parseBitfields from a
     * config frame. parseRecord walks this list to cut a record, so records cannot be parsed until
     * a config frame with supported versions has arrived.
     */
    private List<Integer> listNumFieldsRecord = null;
    /**
     * Byte length of one record: the sum of the table sizes of the fields in listNumFieldsRecord.
     * It stays 0 until a config frame sets it.
     */
    private Integer sizeBytesRecord = 0;

    // размер поля записи в байтах по номеру поля
    private static final Map<Integer, Integer> mapNumFiledSizeBytes =
            Stream.of(new Object[][] {
                    { 1 , 4 },
                    { 2 , 2 },
                    { 3 , 4 },
                    { 4 , 1 },
                    { 5 , 1 },
                    { 6 , 1 },
                    { 7 , 1 },
                    { 8 , 1 },
                    { 9 , 4 },
                    { 10 , 4 },
                    { 11 , 4 },
                    { 12 , 4 },
                    { 13 , 4 },
                    { 14 , 2 },
                    { 15 , 4 },
                    { 16 , 4 },
                    { 17 , 2 },
                    { 18 , 2 },
                    { 19 , 2 },
                    { 20 , 2 },
                    { 21 , 2 },
                    { 22 , 2 },
                    { 23 , 2 },
                    { 24 , 2 },
                    { 25 , 2 },
                    { 26 , 2 },
                    { 27 , 2 },
                    { 28 , 2 },
                    { 29 , 1 },
                    { 30 , 1 },
                    { 31 , 1 },
                    { 32 , 1 },
                    { 33 , 4 },
                    { 34 , 4 },
                    { 35 , 2 },
                    { 36 , 2 },
                    { 37 , 4 },
                    { 38 , 2 },
                    { 39 , 2 },
                    { 40 , 2 },
                    { 41 , 2 },
                    { 42 , 2 },
                    { 43 , 2 },
                    { 44 , 2 },
                    { 45 , 1 },
                    { 46 , 1 },
                    { 47 , 1 },
                    { 48 , 1 },
                    { 49 , 1 },
                    { 50 , 1 },
                    { 51 , 1 },
                    { 52 , 1 },
                    { 53 , 2 },
                    { 54 , 4 },
                    { 55 , 2 },
                    { 56 , 1 },
                    { 57 , 4 },
                    { 58 , 2 },
                    { 59 , 2 },
                    { 60 , 2 },
                    { 61 , 2 },
                    { 62 , 2 },
                    { 63 , 1 },
                    { 64 , 1 },
                    { 65 , 1 },
                    { 66 , 2 },
                    { 67 , 4 },
                    { 68 , 2 },
                    { 69 , 1 }
            }).collect(Collectors.toMap(data -> (Integer)data[0], data -> (Integer)data[1] ));

    /**
     * Newest connection per IMEI, shared by every processor instance. handleImeiConnect replaces
     * the entry, and handleImeiDisconnect removes it only while it still points at that
     * processor's own connection.
     */
    private static final Map<Long, Connection> mapImaiConnectionLast = new ConcurrentHashMap<>();
    /**
     * Last emitted record map per IMEI, shared across instances and overwritten with the final
     * record of each time-sorted batch.
     */
    private static final Map<Long, Map<String, Object>> mapImaiLastVals = new ConcurrentHashMap<>();

    /**
     * One instance serves one connection. The connector is cast to the server connector type in
     * handleImeiConnect and handleImeiDisconnect, so it must be of that type.
     */
    public NavtelecomProcessor(IDPConnector connector, Connection connection)
    {
        this.connector = connector;
        this.connection = connection;
    }

    /**
     * Clears the IMEI and the session id so a new connection starts with no identity; the record
     * layout fields are left as they are.
     */
    public void processConnect()
    {
        LOGGER.log(Level.FINE, "---- processConnect() : CONNECT\n connection = " + connection);
        

        this.idpSessionId = null;

        this.imei = null;
    }

    /**
     * Does nothing if no handshake has set the IMEI. Otherwise it releases this connection's slot
     * and session and then forgets the IMEI, so a second call does nothing.
     */
    public void processDisconect()
    {
        LOGGER.log(Level.FINE, "---- processDisconect() : DISCONNECT\n imei = " + imei + "\n connection = " + connection);
        if (imei == null)
            return;

        this.handleImeiDisconnect();

        this.imei = null;
    }

    /**
     * Treats each byte array as one whole frame and nothing is buffered between calls. When any
     * branch throws, it logs the exception and closes the connection. The record branches also
     * close it when the handler rejects the data, so rejected data gets no ack.
     */
    public void processRead(byte[] reqBytes)
    {
        //NTCB HANDSHAKE
        //5.1. Квитанция-подтверждение соединения с сервером
        //Special case! 4 + 4 + 4 + 2 + 1 + 1 + 3 + 15
        if (reqBytes.length >= 16 + 3 &&
                reqBytes[16] == (byte) ('*' & 0xFF) && reqBytes[16 + 1] == (byte) ('>' & 0xFF) && reqBytes[16 + 2] == (byte) ('S' & 0xFF))
        {
            // The 16-byte header is 4 preamble, 4 receiver id, 4 sender id, 2 length, 1 data
            // checksum and 1 header checksum. The payload is the 3-byte marker, one more byte and
            // the 15-digit IMEI in ASCII, 35 bytes in all.
            try
            {
                int iFrom = 0, iTo = 4;
                byte[] preambleBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 4;
                byte[] idReaderBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 4;
                byte[] idSenderBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 2;
                // The length is little-endian: bytes 0x13 0x00 are swapped to 0x00 0x13, which
                // gives hex "0013", which gives 19.
                int numDataBytes = new BigInteger(bytesToHex(swapBytes(Arrays.copyOfRange(reqBytes, iFrom, iTo))), 16).intValue();
                iFrom = iTo;
                iTo += 1;
                // Both checksums are parsed here and appear only in the log.
                byte crc8Data = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 1;
                byte crc8Head = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 3;
                byte[] markerBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 1;
                byte[] idBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 15;
                byte[] imeiBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                // Arrays.copyOfRange pads past the array end with zero bytes. A frame shorter than
                // 35 bytes therefore gives a non-digit string, the Long constructor throws
                // NumberFormatException, and the catch closes the connection.
                this.imei = new Long(new String(imeiBytes));

                // Runs before the reply is written, so any older connection for this IMEI is
                // closed and the connect alerts (which open the handler session) go out first.
                this.handleImeiConnect();

                LOGGER.log(Level.FINE,
                        "---- processRead() : NTCB HANDSHAKE :"
                                + "\n imei = " + this.imei
                                + "\n preambleBytes = " + printBytes(preambleBytes)
                                + "\n idReader      = " + printBytes(idReaderBytes)
                                + "\n idSender      = " + printBytes(idSenderBytes)
                                + "\n numDataBytes  = " + numDataBytes
                                + "\n crc8Data      = " + printBytes(new byte[] {crc8Data})
                                + "\n crc8Head      = " + printBytes(new byte[] {crc8Head})
                                + "\n *>S           = " + printBytes(markerBytes)
                                + "\n imeiBytes     = " + printBytes(imeiBytes));


                // Ответ
                byte[] answerBytes;
                {
                    // The reply header swaps the two ids so it is addressed back to the sender. It
                    // carries length 3, written little-endian as "0300".
                    String ansHeadHex = "";
                    //Preamble 4
                    ansHeadHex += bytesToHex(preambleBytes);
                    //ID получатель 4
                    ansHeadHex += bytesToHex(idSenderBytes);
                    //ID отправитель 4
                    ansHeadHex += bytesToHex(idReaderBytes);
                    //Длина данных 2
                    ansHeadHex += "0300"; // Длина данных 2
                    byte[] ansDataBytes = new byte[] {
                            (byte) ('*' & 0xFF),
                            (byte) ('<' & 0xFF),
                            (byte) ('S' & 0xFF),
                    };
                    // controlSum8_NTCB XORs all bytes; for "*<S" that is 0x2A ^ 0x3C ^ 0x53 =
                    // 0x45.
                    byte ansCrc8Data = controlSum8_NTCB(ansDataBytes);
                    String ansDataHex = bytesToHex(ansDataBytes);
                    //КС данных 1
                    ansHeadHex += bytesToHex(new byte[] {ansCrc8Data});
                    // The header checksum covers the 15 header bytes built so far, including the
                    // data checksum, so it can only be computed after that byte is appended.
                    byte ansCrc8Head = controlSum8_NTCB(hexToBytes(ansHeadHex));
                    //КС заголовка 1
                    ansHeadHex += bytesToHex(new byte[] {ansCrc8Head});
                    //Данные 3
                    String ansHex = ansHeadHex + ansDataHex;
                    answerBytes = hexToBytes(ansHex);
                }

                this.write(answerBytes);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,
                        "---- processRead() : ERROR : NTCB HANDSHAKE :"
                                + "\n imei = " + this.imei
                                + "\n ex = " + ex);

                // Any parse or emit failure ends the connection instead of replying.
                connection.closeSilently();
            }
        }
        //5.2. Запрос на передачу данных конфигурации
        //Special case! 4 + 4 + 4 + 2 + 1 + 1 + 3 + 6
        else if (reqBytes.length >= 16 + 6 &&
                reqBytes[16] == (byte) ('*' & 0xFF) && reqBytes[16 + 1] == (byte) ('>' & 0xFF) &&
                reqBytes[16 + 2] == (byte) ('F' & 0xFF) && reqBytes[16 + 3] == (byte) ('L' & 0xFF) &&
                reqBytes[16 + 4] == (byte) ('E' & 0xFF) && reqBytes[16 + 5] == (byte) ('X' & 0xFF))
        {
            try
            {
                // After the 16-byte header come "*>FLEX" (6 bytes), then the protocol, protocol
                // version, struct version and field count bytes, then a bitfield with one bit per
                // field.
                int iFrom = 0, iTo = 4;
                byte[] preambleBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 4;
                byte[] idReaderBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 4;
                byte[] idSenderBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 2;
                int numDataBytes = new BigInteger(bytesToHex(swapBytes(Arrays.copyOfRange(reqBytes, iFrom, iTo))), 16).intValue();
                iFrom = iTo;
                iTo += 1;
                byte crc8Data = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 1;
                byte crc8Head = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 6;
                byte[] flex = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 1;
                byte protocol = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 1;
                byte protocolVersion = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 1;
                byte structVersion = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();
                iFrom = iTo;
                iTo += 1;
                int numFields = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // Ceiling division: 69 fields give 69/8 = 8 remainder 5, so 9 bitfield bytes; 64
                // fields give exactly 8.
                int sizeBytesBitfield = (numFields % 8 == 0) ? numFields / 8 : numFields / 8 + 1;
                iFrom = iTo;
                iTo += sizeBytesBitfield;
                byte[] bitfieldBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);

                LOGGER.log(Level.FINE,
                        "---- processRead() : NTCB CONFIG :"
                                + "\n imei = " + this.imei
                                + "\n preambleBytes     = " + printBytes(preambleBytes)
                                + "\n idReader          = " + printBytes(idReaderBytes)
                                + "\n idSender          = " + printBytes(idSenderBytes)
                                + "\n numDataBytes      = " + numDataBytes
                                + "\n crc8Data          = " + printBytes(new byte[] {crc8Data})
                                + "\n crc8Head          = " + printBytes(new byte[] {crc8Head})
                                + "\n *>FLEX            =  " + printBytes(flex)
                                + "\n protocol          = " + printBytes(new byte[] {protocol})
                                + "\n protocolVersion   = " + printBytes(new byte[] {protocolVersion})
                                + "\n structVersion     = " + printBytes(new byte[] {structVersion})
                                + "\n numFields         = " + numFields
                                + "\n sizeBytesBitfield = " + sizeBytesBitfield
                                + "\n bitfieldBytes     = " + printBytes(bitfieldBytes)
                                + "\n bitfieldBytes     = " + bytesToBitsString(bitfieldBytes));

                // Ответ
                byte[] answerBytes;
                {
                    String ansHeadHex = "";
                    //Preamble 4
                    ansHeadHex += bytesToHex(preambleBytes);
                    //ID получатель 4
                    ansHeadHex += bytesToHex(idSenderBytes);
                    //ID отправитель 4
                    ansHeadHex += bytesToHex(idReaderBytes);
                    //Длина данных 2
                    ansHeadHex += "0900"; // Длина данных 2
                    // The reply data is "*<FLEX" plus three fixed bytes, 9 in all, which matches
                    // the "0900" length above.
                    byte[] ansDataBytes = new byte[] {
                            (byte) ('*' & 0xFF),
                            (byte) ('<' & 0xFF),
                            (byte) ('F' & 0xFF),
                            (byte) ('L' & 0xFF),
                            (byte) ('E' & 0xFF),
                            (byte) ('X' & 0xFF),
                            (byte) (0xB0 & 0xFF),
                            (byte) (0x0A & 0xFF),
                            (byte) (0x0A & 0xFF),
                    };
                    byte ansCrc8Data = controlSum8_NTCB(ansDataBytes);
                    String ansDataHex = bytesToHex(ansDataBytes);
                    //КС данных 1
                    ansHeadHex += bytesToHex(new byte[] {ansCrc8Data});
                    byte ansCrc8Head = controlSum8_NTCB(hexToBytes(ansHeadHex));
                    //КС заголовка 1
                    ansHeadHex += bytesToHex(new byte[] {ansCrc8Head});
                    //Данные 9
                    String ansHex = ansHeadHex + ansDataHex;
                    answerBytes = hexToBytes(ansHex);
                }

                // The record layout is rebuilt only when both version bytes equal 0x0a. Otherwise
                // the reply is still sent and the previous layout, possibly none, stays in force.
                if (protocolVersion == (byte) 0x0a && structVersion == (byte) 0x0a)
                {
                    this.parseBitfields(bitfieldBytes, numFields);

                    LOGGER.log(Level.FINE,
                            "---- processRead() : NTCB CONFIG : FIELDS :"
                                    + "\n numField            = " + numFields
                                    + "\n numBytesBitfield    = " + sizeBytesBitfield
                                    + "\n bitfieldBytes       = " + printBytesBits(bitfieldBytes)
                                    + "\n listNumFieldsRecord = " + this.listNumFieldsRecord
                                    + "\n sizeBytesRecord     = " + this.sizeBytesRecord);
                }

                // The reply is written after parseBitfields. A set bit for a field number missing
                // from the size table makes the unboxing in parseBitfields throw, and the catch
                // then closes the connection without replying.
                this.write(answerBytes);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,
                        "---- processRead() : NTCB ERROR : CONFIG :"
                                + "\n imei = " + this.imei
                                + "\n ex = " + ex);

                connection.closeSilently();
            }
        }
        // Ping
        else if (reqBytes.length == 1 &&
                reqBytes[0] == (byte) 0x7F)
        {
            // A single 0x7F byte is only logged; no reply is written.
            LOGGER.log(Level.FINE,
                    "---- processRead() : FLEX PING :"
                            + "\n imei = " + this.imei);
        }
        //5.3. Передача посылки записей
        ///*5.3.1. Передача списка записей (history)*///
        // 0x7E 0x41
        else if (reqBytes.length >= 2 + 1 &&
                reqBytes[0] == (byte) 0x7E &&
                reqBytes[1] == (byte) 0x41)
        {
            try
            {
                // The frame is 0x7E 0x41, a one-byte record count, that many records of
                // sizeBytesRecord bytes each, and then one checksum byte.
                int iFrom = 0, iTo = 2;
                byte[] packCode = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 1;
                // The count is one unsigned byte, 0 to 255. With 0 the list stays empty,
                // prepareAndEmitRecords returns true without sending anything, and the ack carries
                // 0.
                int numRecords = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                List<Map<String, Object>> listMapVals = new ArrayList<>();
                for (int ir = 0; ir < numRecords; ir++)
                {
                    iFrom = iTo;
                    // Offsets depend on sizeBytesRecord from the config frame and each record
                    // follows the previous one; with 10-byte records, the second record starts at
                    // offset 13.
                    iTo += this.sizeBytesRecord;
                    byte[] recordBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                    Map<String, Object> mapVals = this.parseRecord(recordBytes);
                    listMapVals.add(mapVals);
                }
                // сортируем по времени записи
                listMapVals = listMapVals.stream()
                        .sorted((m1,m2) -> {
                            // Every record must contain field 3. A record without recTs makes this
                            // comparison or prepareAndEmitRecords throw, and the frame is dropped
                            // by closing the connection. Sorting puts the newest record last,
                            // which is the one flagged final and stored in mapImaiLastVals.
                            Long t1 = (Long) m1.get("recTs");
                            Long t2 = (Long) m2.get("recTs");
                            return t1.compareTo(t2);
                        })
                        .collect(Collectors.toList());
                // The checksum byte follows the last record and is only logged.
                iFrom = iTo;
                iTo += 1;
                byte crc8Req = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                LOGGER.log(Level.FINE,
                        "---- processRead() : FLEX HISTORY :"
                                + "\n imei = " + this.imei
                                + "\n packCode   = " + printBytes(packCode)
                                + "\n numRecords = " + numRecords
                                + "\n crc8Req    = " + printBytes(new byte[] {crc8Req})
                                + toStringListMapVals(listMapVals));

                // отправим в шину IDP и подготовим ответ
                if (!this.prepareAndEmitRecords(listMapVals))
                {
                    // When the handler rejects the batch, the socket closes without an ack, so the
                    // device's records stay unacknowledged.
                    connection.closeSilently();
                    return;
                }

                // Ответ
                byte[] answerBytes;
                {
                    // The ack echoes the code and the count; (byte) numRecords is exact because
                    // the count came from one byte.
                    byte[] ansBytes = new byte[] {
                            (byte) 0x7E,
                            (byte) 0x41,
                            (byte) numRecords
                    };
                    // controlSum_FLEX is a CRC-8 over the preceding bytes and is appended as the
                    // last byte.
                    byte ansCrc8 = controlSum_FLEX(ansBytes);
                    String ansHex = bytesToHex(ansBytes);
                    ansHex += bytesToHex(new byte[] {ansCrc8});
                    answerBytes = hexToBytes(ansHex);
                }

                this.write(answerBytes);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,
                        "---- processRead() : ERROR : FLEX HISTORY :"
                                + "\n imei = " + this.imei
                                + "\n ex = " + ex);

                connection.closeSilently();
            }
        }
        ///*5.3.2. Передача дополнительного после выгрузки списка записей (extra)*///
        // 0x7E 0x54
        else if (reqBytes.length >= 2 + 1 &&
                reqBytes[0] == (byte) 0x7E &&
                reqBytes[1] == (byte) 0x54)
        {
            try
            {
                // The extra frame is 0x7E 0x54, a 4-byte little-endian event index, exactly one
                // record sized by the config frame, and a checksum byte.
                int iFrom = 0, iTo = 2;
                byte[] packCode = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += 4;
                byte[] eventIndexBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                // The index is decoded only for the log; the ack below copies the four raw bytes
                // in the order they were received.
                long eventIndex = new BigInteger(bytesToHex(swapBytes(eventIndexBytes)), 16).intValue();
                iFrom = iTo;
                iTo += this.sizeBytesRecord;
                byte[] recordBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                List<Map<String, Object>> listMapVals = new ArrayList<>();
                Map<String, Object> mapVals = this.parseRecord(recordBytes);
                listMapVals.add(mapVals);
                iFrom = iTo;
                iTo += 1;
                byte crc8Req = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                LOGGER.log(Level.FINE,
                        "---- processRead() : FLEX EXTRA :"
                                + "\n imei = " + this.imei
                                + "\n packCode   = " + printBytes(packCode)
                                + "\n eventIndex = " + eventIndex
                                + "\n crc8Req    = " + printBytes(new byte[] {crc8Req})
                                + toStringListMapVals(listMapVals));

                // отправим в шину IDP и подготовим ответ
                if (!this.prepareAndEmitRecords(listMapVals))
                {
                    connection.closeSilently();
                    return;
                }

                // Ответ
                byte[] answerBytes;
                {
                    byte[] ansBytes = new byte[] {
                            (byte) 0x7E,
                            (byte) 0x54,
                            eventIndexBytes[0],
                            eventIndexBytes[1],
                            eventIndexBytes[2],
                            eventIndexBytes[3]
                    };
                    byte ansCrc8 = controlSum_FLEX(ansBytes);
                    String ansHex = bytesToHex(ansBytes);
                    ansHex += bytesToHex(new byte[] {ansCrc8});
                    answerBytes = hexToBytes(ansHex);
                }

                this.write(answerBytes);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,
                        "---- processRead() : ERROR : FLEX EXTRA :"
                                + "\n imei = " + this.imei
                                + "\n ex = " + ex);

                connection.closeSilently();
            }
        }
        ///*5.3.3. Передача текущих данных*///
        // 0x7E 0x43
        else if (reqBytes.length >= 2 + 1 &&
                reqBytes[0] == (byte) 0x7E &&
                reqBytes[1] == (byte) 0x43)
        {
            try
            {
                // The current-data frame is 0x7E 0x43, one record with no count, and a checksum
                // byte; its ack is just the code plus the CRC.
                int iFrom = 0, iTo = 2;
                byte[] packCode = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                iFrom = iTo;
                iTo += this.sizeBytesRecord;
                byte[] recordBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                List<Map<String, Object>> listMapVals = new ArrayList<>();
                Map<String, Object> mapVals = this.parseRecord(recordBytes);
                listMapVals.add(mapVals);
                iFrom = iTo;
                iTo += 1;
                byte crc8Req = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).byteValue();

                LOGGER.log(Level.FINE,
                        "---- processRead() : FLEX CURRENT :"
                                + "\n imei = " + this.imei
                                + "\n packCode = " + printBytes(packCode)
                                + "\n crc8Req  = " + printBytes(new byte[] {crc8Req})
                                + toStringListMapVals(listMapVals));

                // отправим в шину IDP и подготовим ответ
                if (!this.prepareAndEmitRecords(listMapVals))
                {
                    connection.closeSilently();
                    return;
                }

                // Ответ
                byte[] answerBytes;
                {
                    byte[] ansBytes = new byte[] {
                            (byte) 0x7E,
                            (byte) 0x43
                    };
                    byte ansCrc8 = controlSum_FLEX(ansBytes);
                    String ansHex = bytesToHex(ansBytes);
                    ansHex += bytesToHex(new byte[] {ansCrc8});
                    answerBytes = hexToBytes(ansHex);
                }

                this.write(answerBytes);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE,
                        "---- processRead() : ERROR : FLEX CURRENT :"
                                + "\n imei = " + this.imei
                                + "\n ex = " + ex);

                connection.closeSilently();
            }
        }
    }

    /**
     * Returns false without writing when the connection reports it cannot take output. Otherwise
     * it passes the bytes to connection.write and returns true.
     */
    private boolean write(byte[] ansBytes)
    {
        boolean isOk = true;
        if (!connection.canWrite())
            return false;

        connection.write(ansBytes);

        return isOk;
    }


    /**
     * Reads bits most significant first, so bit 7 of byte 0 is field 1 and bit 0 of byte 1 is
     * field 16, and it stops after numFields bits even in the middle of a byte. Example: a first
     * byte of 0xE0 gives fields 1, 2 and 3 and a record size of 4 + 2 + 4 = 10 bytes.
     */
    private void parseBitfields(byte[] bitfieldBytes, int numFields)
    {
        this.listNumFieldsRecord = new ArrayList<>();
        int count = 0;
        int ibyte = 0;
        while (count < numFields)
        {
            int v = bitfieldBytes[ibyte] & 0x00FF;
            int m = 0x80;

            for (int ibit = 0; ibit < 8; ibit++)
            {
                count++;
                if ((v & (m >>> ibit)) != 0)
                {
                    this.listNumFieldsRecord.add(count);
                }

                if (count >= numFields)
                    break;
            }
            ibyte++;
        }
        // Reset before summing so a later config frame replaces the size instead of adding to it;
        // the field list above is likewise replaced by a new list.
        this.sizeBytesRecord = 0;
        for (int numField : this.listNumFieldsRecord)
        {
            this.sizeBytesRecord += mapNumFiledSizeBytes.get(numField);
        }
    }

    /**
     * Cuts one record by walking listNumFieldsRecord in order and taking each field's size from
     * the table at a running offset. Every field advances the offset, but only fields 1, 2, 3 and
     * 9 to 14 are decoded, and their multi-byte values are little-endian. A field absent from the
     * layout leaves its key absent from the map.
     */
    private Map<String, Object> parseRecord(byte[] reqBytes)
    {
        Map<String, Object> mapVals = new LinkedHashMap<>();

        byte[] fieldBytes;
        int iFrom = 0, iTo = 0;

        for (int numField : this.listNumFieldsRecord)
        {
            int sizeBytes = mapNumFiledSizeBytes.get(numField);
            iFrom = iTo;
            iTo += sizeBytes;
            fieldBytes = Arrays.copyOfRange(reqBytes, iFrom, iTo);

            switch (numField)
            {
                // идентификатор записи
                case 1:
                {
                    // A 4-byte value parsed through BigInteger stays non-negative in the long,
                    // from 0 to 4294967295.
                    Long recId = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).longValue();
                    mapVals.put("recId", recId);
                }
                break;
                // Код события
                case 2:
                {
                    Integer eventCode = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).intValue();
                    mapVals.put("eventCode", eventCode);
                }
                break;

                // Время записи
                case 3:
                {
                    // The device time is in seconds; it becomes milliseconds here for later use
                    // with Date and Instant.
                    Long recTs = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).longValue();
                    recTs = recTs * 1000L; // в милисекунды
                    mapVals.put("recTs", recTs);
                }
                break;

                // Достоверное время
                case 9:
                {
                    Long validTs = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).longValue();
                    validTs = validTs * 1000L; // в милисекунды
                    mapVals.put("validTs", validTs);
                }
                break;

                // Текущая широта, минуты * 10 000.
                case 10:
                {
                    // intValue keeps the low 32 bits as signed, so 0xFFFFFFFF becomes -1 and
                    // negative latitudes come out. Worked: raw 33000000 gives 3300 minutes, which
                    // gives 55.0 degrees.
                    Integer validLat = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).intValue();
                    Double lat = (validLat.intValue() / 10000.0) / 60.0; // в градусы
                    mapVals.put("lat", lat);
                }
                break;

                // Текущая долгота, минуты * 10 000.
                case 11:
                {
                    // Same signed conversion as latitude: raw 22500000 gives 2250 minutes, which
                    // gives 37.5 degrees.
                    Integer validLon = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).intValue();
                    Double lon = (validLon.intValue() / 10000.0) / 60.0; // в градусы
                    mapVals.put("lon", lon);
                }
                break;

                // Текущая высота, м * 10.
                case 12:
                {
                    // Signed tenths of a metre: raw 1234 gives 123.4 m.
                    Integer validAlt = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).intValue();
                    Double alt = validAlt.intValue() / 10.0; // в метры
                    mapVals.put("alt", alt);
                }
                break;

                // Абсолютная скорость, км/ч
                case 13:
                {
                    // The four bytes, after the swap, are the bit pattern of a float; 0x41200000
                    // decodes to 10.0.
                    Double validSpeed = (double) Float.intBitsToFloat((new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).intValue())); // IEEE-754
                    mapVals.put("speed", validSpeed);
                }
                break;

                // Путевой угол
                case 14:
                {
                    // Two bytes read unsigned, so the value is 0 to 65535, with no scaling.
                    Integer validCourse = new BigInteger(bytesToHex(swapBytes(fieldBytes)), 16).intValue(); // в градусы
                    mapVals.put("course", validCourse);
                }
                break;
            }
        }

        return mapVals;
    }

    /**
     * Builds the log text for a batch. Times are formatted in the JVM default time zone, whereas
     * the emitted BCD date and time use UTC.
     */
    private String toStringListMapVals(List<Map<String, Object>> listMapVals)
    {
        String s = "";
        for (Map<String, Object> mapVals : listMapVals)
        {
            s += "\n --";
            s += "\n recId     = " + mapVals.get("recId");
            s += "\n eventCode = " + mapVals.get("eventCode");
            s += "\n recTs     = " + mapVals.get("recTs") + " time = " + (mapVals.get("recTs") == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date((long) mapVals.get("recTs"))));
            s += "\n validTs   = " + mapVals.get("validTs") + " time = " + (mapVals.get("validTs") == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date((long) mapVals.get("validTs"))));
            s += "\n lat       = " + mapVals.get("lat");
            s += "\n lon       = " + mapVals.get("lon");
            s += "\n alt       = " + mapVals.get("alt");
            s += "\n speed     = " + mapVals.get("speed");
            s += "\n course    = " + mapVals.get("course");
        }
        return s;
    }

    /**
     * Turns time-ordered parsed records into one IDPVoyagerHistoryRec message each and sends the
     * whole batch in one handler call. An empty list returns true without opening a session. It
     * returns false only when the handler throws, and by then the session has been closed.
     */
    private boolean prepareAndEmitRecords(List<Map<String, Object>> listMapVals)
    {
        boolean isOk = true;

        if (listMapVals.isEmpty())
        {
            return isOk;
        }

        
        Map<String, Object> mapLastVals = mapImaiLastVals.get(imei);
        // The account code and the object id come from the same IMEI mapping.
        Integer accountCode = Obj.extIdFromIMEI(imei);
        Integer oid = Obj.extIdFromIMEI(imei);

        // список идпшных записей
        List<IDPMessage> listMessages = new ArrayList<>();

        Map<String, Object> mapVals;
        Long recTs;
        Double recLat, recLon, recAlt, recSpeed;
        Integer recCourse;
        Integer nRec = listMapVals.size();

        for (int iRec = 0; iRec < nRec; iRec++)
        {
            mapVals = listMapVals.get(iRec);

            recTs = (Long) mapVals.get("recTs");
            recLat = (Double) mapVals.get("lat");
            recLon = (Double) mapVals.get("lon");
            recAlt = (Double) mapVals.get("alt");
            recSpeed = (Double) mapVals.get("speed");
            // in degrees
            recCourse = (Integer) mapVals.get("course");

            IDPVoyagerHistoryRec hr = new IDPVoyagerHistoryRec(
                    0,
                    oid,
                    accountCode,
                    -1,
                    imei,
                    V_FIRMWARE,
                    new HashMap<>()
            );

            // The record id is the device time in whole seconds; recTs 123456000 gives 123456.
            Integer rid = new Long(recTs / 1000L).intValue();
            // rid
            hr.put(4, rid);
            // rid0
            hr.put(1002, rid);
            // type
            Integer recType = 2;
            // Keys are the history record's numeric field ids; type 2 is stored as a byte.
            hr.put(2, recType.byteValue());
            // val
            hr.put(1003, 1);

            // coords - lat
            // format: sXXXXXXX - s - sign, XXXXXXX 7 digit
            if (recLat != null)
            {
                // Latitude becomes DDMM.mmmm, is scaled by 100000 and stored as a magnitude with
                // the sign in bit 31: -55.5 degrees gives 5530.0, which gives 553000000 |
                // 0x80000000. A longitude of 180 gives 1800000000, which still fits below 2^31.
                Double lat = this.wgs84ToNMEA(recLat);
                hr.put(5,
                        lat >= 0.0 ? new Double(lat*100000.0).intValue() : (new Double(-lat*100000.0).intValue() | 0x80000000));
            }

            // coords - lon
            // format: sXXXXXXX - s - sign, XXXXXXX 7 digit
            if (recLon != null)
            {
                Double lon = this.wgs84ToNMEA(recLon);
                hr.put(6,
                        lon >= 0.0 ? new Double(lon*100000.0).intValue() : (new Double(-lon*100000.0).intValue() | 0x80000000));
            }

            // alt
            if (recAlt != null)
            {
                Double alt = recAlt; // in m
                // Metres are truncated to a short, so 123.4 becomes 123.
                hr.put(11, alt.shortValue());
            }

            // speed
            if (recSpeed != null)
            {
                // Dividing km/h by 1.852 gives knots, then scaling by 1000: 18.52 km/h gives
                // 10000.
                Double speed = recSpeed * 1000 / 1.852;
                hr.put(9, speed.intValue());
            }

            // course
            if (recCourse != null)
            {
                Integer course = recCourse;
                hr.put(12, course.shortValue());
            }

            // The HDOP, VDOP and PDOP fields are written as 0 for every record.
            Double hdop = 0D;
            hr.put(13, hdop.intValue());

            Double vdop = 0D;
            hr.put(14, vdop.intValue());

            Double pdop = 0D;
            hr.put(55, pdop.intValue());

            // Key 1001 below is true only for the last record of the batch, which after sorting is
            // the latest one.
            hr.put(1000, 1);

            // flags
            if (iRec == nRec - 1)
                hr.put(1001, true);
            else
                hr.put(1001, false);

            Long timestamp = recTs;
            // Date and time are taken in UTC. For the time, 13:05:09 gives decimal 130509 before
            // Utils.toBCD; the date is built the same way as day, month and two-digit year.
            LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.of("UTC"));
            int bcdDate = Utils.toBCD(ld.getDayOfMonth() * 10000 + ld.getMonthValue() * 100 + ld.getYear() % 100);
            hr.put(7, bcdDate);
            int bcdTime = Utils.toBCD(ld.getHour() * 10000 + ld.getMinute() * 100 + ld.getSecond());
            hr.put(8, bcdTime);

            // The message takes the current session id, which is still null if no session is open
            // yet, because idpSessionOnMessages opens the session only after the messages are
            // built.
            IDPMessage message = new IDPMessage(connector, hr, idpSessionId);
            message.setImei(imei);
            message.setFirmware(V_FIRMWARE);
            
    		message.setReceiveDate(new Date());
            listMessages.add(message);

            if (iRec == nRec - 1)
            {
                // Only the last record's map is stored, replacing any earlier entry for this IMEI.
                mapImaiLastVals.put(imei, mapVals);
            }
        }

        IDPMessage[] messages = listMessages.toArray(new IDPMessage[0]);
        // One handler call covers the whole batch.
        isOk = this.idpSessionOnMessages(messages);

        return isOk;
    }

    /**
     * Builds one ContactHistoryRec with zone, partition and checksum set to zero and the current
     * time as both event date and receive date, then sends it as a one-message batch. It returns
     * the send result.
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

        // по 1-й на каждый message
        IDPMessage message = new IDPMessage(connector, hr, idpSessionId);
        
        message.setImei(imei);
        message.setFirmware(V_FIRMWARE);
        message.setReceiveDate(new Date());

        IDPMessage[] messages = new IDPMessage[1];
        messages[0] = message;

        isOk = this.idpSessionOnMessages(messages);

        LOGGER.log(Level.FINE, "---- prepareAndEmitAlert() : ALERT :"
                + "\n imei = " + imei
                + "\n idpSessionId = " + idpSessionId
                + "\n code         = " + code
                + "\n isAlarm      = " + isAlarm);

        return isOk;
    }

    /**
     * Opens a session first if none is open, then passes the batch to the handler. Only
     * IDPMessageHandlerException is caught: it closes the session and returns false, so the next
     * send opens a new session. Other runtime exceptions propagate to the catch blocks in
     * processRead.
     */
    private boolean idpSessionOnMessages(IDPMessage[] messages)
    {
        boolean isOk = true;

        try
        {
            this.idpSessionGetOrOpen();
            connector.getHandler().onMessages(
                    connector, idpSessionId, imei, messages
            );

            LOGGER.log(Level.FINE, "---- idpSessionOntMessages() : ON :"
                    + "\n imei = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n count        = " + messages.length);
        }
        catch (IDPMessageHandlerException ex)
        {
            LOGGER.log(Level.SEVERE, "---- idpSessionOnMessages() : ON : ERROR :"
                    + "\n imei = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n count        = " + messages.length
                    + "\n ex           = " + ex);

            isOk = false;

            this.idpSessionClose();
        }

        return isOk;
    }

    /**
     * Returns at once when there is no IMEI or a session is already open. The new id is stored
     * before onSessionOpened so the handler and the log see it. It is cleared again if that call
     * throws, so the caller continues with a null id and a later emit tries again.
     */
    private void idpSessionGetOrOpen()
    {
        // если нет imei - уходим
        if (imei == null) {
            return;
        }
        // если сессия уже открыта - уходим
        if (idpSessionId != null) {
            return;
        }

        // генерим uuid
        this.idpSessionId = UUID.randomUUID().toString();

        Integer oid = Obj.extIdFromIMEI(imei);
        ObjIdent ident = new ObjIdent(imei, oid);

        // сессия на 1 пакет?
        SessionProps props = new SessionProps();
        props.setFirmware(V_FIRMWARE);

        try
        {
            connector.getHandler().onSessionOpened(connector, idpSessionId, ident, props);

            LOGGER.log(Level.FINE, "---- idpSessionGetOrOpen() : OPEN :"
                    + "\n imei = " + imei
                    + "\n idpSessionId = " + idpSessionId);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "---- idpSessionGetOrOpen() : OPEN : ERROR :"
                    + "\n imei = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n ex           = " + ex);

            // если сессия не смогла открыться - забываем ее id
            this.idpSessionId = null;
        }
    }

    /**
     * Notifies the handler with the same identity and firmware properties used on open. It then
     * clears the id even when onSessionClosed throws, so the next emit always opens a fresh
     * session.
     */
    private void idpSessionClose()
    {
        // если нет imei - уходим
        if (imei == null) {
            return;
        }
        // если сессия ещё не открыта - уходим
        if (idpSessionId == null) {
            return;
        }

        Integer oid = Obj.extIdFromIMEI(imei);
        ObjIdent ident = new ObjIdent(imei, oid);

        // сессия на 1 пакет?
        SessionProps props = new SessionProps();
        props.setFirmware(V_FIRMWARE);

        try
        {
            connector.getHandler().onSessionClosed(connector, idpSessionId, ident, props);

            LOGGER.log(Level.FINE, "---- idpSessionClose() : CLOSE :"
                    + "\n imei = " + imei
                    + "\n idpSessionId = " + idpSessionId);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "---- idpSessionClose() : CLOSE : ERROR :"
                    + "\n imei = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n ex           = " + ex);
        }

        this.idpSessionId = null;
    }

    /**
     * Marks the IMEI connected and registers this connection as the newest before closing any
     * older one. Because the map is already updated, if that close reaches the older processor's
     * processDisconect, it finds a different connection and skips its alert and the disconnected
     * flag. A replaced connection produces an alarm=true alert followed by alarm=false; a first
     * connection produces only alarm=false.
     */
    private void handleImeiConnect()
    {
        ((NavtelecomServerConnector)connector).setIsConnect(imei, true);

        Connection connectionLast = mapImaiConnectionLast.get(imei);
        mapImaiConnectionLast.put(imei, connection);

        if (connectionLast != null)
        {
            connectionLast.closeSilently();

            this.prepareAndEmitAlert(ALERT_CODE_COMMUNICATION, true);
        }

        this.prepareAndEmitAlert(ALERT_CODE_COMMUNICATION, false);

        LOGGER.log(Level.FINE, "---- handleImeiConnect() : HANDLE : CONNECT :"
                + "\n imei = " + imei
                + "\n connectionLast = " + connectionLast
                + "\n connection     = " + connection);
    }

    /**
     * Only the connection still registered as newest for the IMEI clears the connected flag,
     * removes the map entry and emits the alarm=true alert. A superseded connection only closes
     * its own session.
     */
    private void handleImeiDisconnect()
    {
        Connection connectionLast = mapImaiConnectionLast.get(imei);
        if (connectionLast != null && connectionLast.equals(connection))
        {
            ((NavtelecomServerConnector)connector).setIsConnect(imei, false);
            mapImaiConnectionLast.remove(imei);

            this.prepareAndEmitAlert(ALERT_CODE_COMMUNICATION, true);
        }

        this.idpSessionClose();

        LOGGER.log(Level.FINE, "---- handleImeiDisconnect() : HANDLE : DISCONNECT :"
                + "\n imei = " + imei
                + "\n connectionLast = " + connectionLast
                + "\n connection     = " + connection);
    }

    /**
     * Converts degrees to NMEA DDMM.mmmm: 55.5 gives 55*100 + 0.5*60 = 5530.0, and the sign is put
     * back at the end. For 0 it returns -0.0, which the caller's >= 0.0 test still treats as
     * non-negative.
     */
    private double wgs84ToNMEA(double dw)
    {
        double dwA = Math.abs(dw);
        double dwG = (long) dwA;
        double dn = (double) (dwG * 100 + (dwA - dwG) * 60);
        return dw > 0.0 ? dn : -dn;
    }

    /**
     * A plain XOR of all bytes, used for both the data and the header checksum of NTCB replies; an
     * empty array gives 0.
     */
    private byte controlSum8_NTCB(byte[] buffer)
    {
        byte crc8 = 0x00;
        for (byte b : buffer) {
            crc8 ^= b;
        }
        return crc8;
    }

    /**
     * Bitwise CRC-8, most significant bit first, with polynomial 0x31, initial value 0xFF and no
     * final XOR; an empty buffer returns 0xFF.
     */
    private byte controlSum_FLEX(byte[] buffer)
    {
        byte crc = (byte) 0xFF;
        for (byte b : buffer)
        {
            crc ^= b;
            for (int i = 0; i < 8; i++)
                crc = ((crc & 0x80) != 0) ? (byte) ((crc << 1) ^ 0x31) : (byte) (crc << 1);
        }
        return crc;
    }

    /**
     * Reverses byte order so little-endian fields parse as big-endian hex: {0x34, 0x12} becomes
     * {0x12, 0x34}, then "1234", then 4660.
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
     * Reverses the order of two-character pairs, so "A1B2C3" becomes "C3B2A1"; with an odd length,
     * the first character is dropped.
     */
    private String swapHex(String inHex)
    {
        String outHex = "";
        for (int i = 0; i < inHex.length() / 2; i++)
        {
            outHex += inHex.substring(inHex.length() - 2 - i * 2, inHex.length() - i * 2);
        }
        return outHex;
    }

    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two uppercase hex digits per byte, high nibble first. Masking with 0xFF keeps negative bytes
     * in 0..255, so (byte) 0xB0 gives "B0".
     */
    private String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Inverse of bytesToHex: each pair is parsed in base 16, an odd trailing character is ignored,
     * and a non-hex pair throws NumberFormatException.
     */
    private byte[] hexToBytes(String str)
    {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Eight characters per byte, most significant bit first, so 0xE0 gives "11100000". The mask
     * walks up from bit 0 while j fills the string from the right end of each byte's slot.
     */
    public String bytesToBitsString(byte[] bytes)
    {
        char[] bits = new char[8 * bytes.length];
        for( int i = 0; i < bytes.length; i++ )
        {
            byte byteval = bytes[i];
            int bytei = i << 3;
            int mask = 0x1;
            for( int j = 7; j >= 0; j-- )
            {
                int bitval = byteval & mask;
                if( bitval == 0 )
                {
                    bits[bytei + j] = '0';
                }
                else
                {
                    bits[bytei + j] = '1';
                }
                mask <<= 1;
            }
        }
        return String.valueOf(bits);
    }

    /**
     * Log form such as {0x2A,0x3E}. Formatting a negative Byte with %X adds 256 to it, so (byte)
     * 0xB0 still prints as 0xB0.
     */
    private String printBytes(byte[] bytes)
    {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++)
        {
            if (ib > 0)
                out += ",";
            out += String.format("0x%02X", bytes[ib]);
        }
        out += "}";
        return out;
    }

    /**
     * Log form such as {b11100000}. toBinaryString drops leading zeros, %8s pads on the left with
     * spaces, and replaceAll turns those spaces into zeros.
     */
    private String printBytesBits(byte[] bytes)
    {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++)
        {
            if (ib > 0)
                out += ",";
            out += String.format("b%8s", Integer.toBinaryString(bytes[ib] & 0xFF)).replaceAll(" ", "0");
        }
        out += "}";
        return out;
    }
}
