/*
 * Serves one device connection, turning its binary packets into messages for the connector's
 * handler. The first packet read carries the device IMEI. Its number is stored and acknowledged
 * with byte 1, and a connection alert is emitted. Each later packet is parsed into one map per
 * record, sorted by timestamp and converted into IDPVoyagerHistoryRec messages, sent in one batch
 * inside a session that is opened on first use. The reply is 00 00 00 N on success or the single
 * byte 1 on rejection. A static map shared by all processors remembers the newest connection per
 * IMEI, so a reconnect closes the older one. The expected order of calls is processConnect, any
 * number of processRead, then processDisconect.
 */
package ru.melnonor.idp.protocol.teltonika_fmb;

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
import ru.melnonor.idp.protocol.bin.DeviceInputType;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;

/**
 * TeltonikaFmbProcessor Класс для работы с терминалом Teltonika с протоколом FMB*
 */
public class TeltonikaFmbProcessor {

    // logger

    private static final Logger LOGGER = Logger.getLogger(TeltonikaFmbProcessor.class.getName());

    // private

    private final IDPConnector connector;
    /**
     * One processor per connection. This connection receives every reply, is closed on a bad
     * header, and is the value stored in the shared per-IMEI map and compared with equals on
     * disconnect.
     */
    private final Connection connection;

    /**
     * 760 is the event code that handleImeiConnect and handleImeiDisconnect pass to
     * prepareAndEmitAlert, both for the connect notice (alarm false) and the drop notice (alarm
     * true).
     */
    private final int ALERT_CODE_COMMUNICATION = 760;
    /**
     * Set as the firmware on every message and on the SessionProps of both session open and
     * session close.
     */
    private final String V_FIRMWARE = "V-TEL.000.000.000";

    /**
     * Doubles as the parser state. While it is null, the next processRead treats its bytes as the
     * IMEI header. Once set, every packet is parsed as a data packet until processDisconect clears
     * it.
     */
    private Long imei;
    /**
     * Null until idpSessionGetOrOpen opens a session. It goes back to null when opening throws,
     * when a send fails, or when idpSessionClose runs, so the next send opens a session with a
     * fresh UUID.
     */
    private String idpSessionId;
    /**
     * Static, so it is shared across all connections. It maps IMEI to the most recent connection.
     * The compound get-and-put and get-and-remove steps lock on the map itself, because the
     * concurrent map alone makes only single calls atomic.
     */
    private static final Map<Long, Connection> mapImaiConnectionLast = new ConcurrentHashMap<>();

    /**
     * Конструктор
     *
     * @param connector - коннектор
     * @param connection - соединение
     */
    public TeltonikaFmbProcessor(IDPConnector connector, Connection connection) {
        // Only stores its arguments. Parsing state starts when processConnect resets imei and
        // idpSessionId.
        this.connector = connector;
        this.connection = connection;
    }

    /**
     * Метод processConnect() вызывается при соединении
     */
    public void processConnect() {
        // Logs the new connection before the state reset below.
        LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.processConnect() : CONNECT :"
                + "\n connection = " + connection);
        // Clearing both fields puts the processor back in header mode with no open session, even
        // if the instance was used before.
        idpSessionId = null;
        imei = null;
    }

    /**
     * Метод processDisconect() вызывается при разрыве соединения - закрываем сессию
     */
    public void processDisconect() {
        // Logs the dropped connection with whatever IMEI it had.
        LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.processDisconect() : DISCONNECT :"
                + "\n imei       = " + imei
                + "\n connection = " + connection);
        // Without an accepted IMEI there is no map entry to drop. There is also no session,
        // because idpSessionGetOrOpen returns early while imei is null.
        if (imei == null) return;
        // проверка подключения
        handleImeiDisconnect();
        // сбрасываем флаг
        imei = null;
    }

    /**
     * Метод processRead() вызывается при подключении к серверу (пакет авторизации) и в процессе работы терминала
     *
     * @param reqBytes - массив байтов запроса
     */
    public void processRead(byte[] reqBytes) {
        // при отсутствии номера терминала 
        if (imei == null) {
            // The header is 2 big-endian bytes giving the IMEI length, followed by that many ASCII
            // digits. For example, 00 0F followed by 15 digit bytes gives imeiLength 15.
            try {
                // переменные
                int iFrom, iTo = 0;           
                // разбираем посылку
                iFrom = iTo; iTo = iTo + 2;  int imeiLength = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();  
                // The digits are parsed only if the packet holds the 2 length bytes plus
                // imeiLength more; 00 0F needs at least 17 bytes. A shorter packet leaves imei
                // null, and the else branch below closes the connection.
                if (reqBytes.length >= 0 + 2 + imeiLength) {
                    // new Long parses the bytes as decimal text. Non-digit content throws, and the
                    // catch closes the connection without a reply.
                    iFrom = iTo; iTo = iTo + imeiLength; imei = new Long(new String(Arrays.copyOfRange(reqBytes, iFrom, iTo)));               
                }
                // логируем
                LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.processRead() : HEADER :"
                        + "\n imei = " + imei
                        + "\n imeiLength = " + imeiLength);
                // номер принят
                if (imei != null) {
                    // проверка подключения
                    handleImeiConnect();
                    // подтверждение получения номера
                    write(new byte[]{1});
                } else {
                    // разрыв соединения при неизвестном источнике
                    connection.closeSilently();
                }
            } catch (Exception ex) {
                // Any failure while parsing or handling the header lands here. The log is written
                // and the connection is dropped without sending a byte.
                LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.processRead() : HEADER : ERROR :"
                        + "\n ex = " + ex);
                // разрыв соединения при неизвестном источнике
                connection.closeSilently();
            }
        } // при известном номере терминала 
        else {
            // Data packet layout: 4 zero bytes, a 4-byte dataFieldLength, 1 codec byte, 1 record
            // count, the records, the count again, then 4 CRC bytes. Each field is read as
            // unsigned big-endian through bytesToHex and BigInteger. Every reject path below logs,
            // writes byte 1 and returns without touching the session.
            try {
                // при недостаточной длине массива byte данных
                // [ заголовок 10 + минимальная запись AVL 30 + numberOfData2 1 + crc16 4 ] 
                if (reqBytes.length < 4 + 4 + 1 + 1 + (8 + 1 + 4 + 4 + 2 + 2 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 1) + 1 + 4) {
                    // логируем ошибку
                    LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.processRead() : PACKET : ERROR :"
                            + "\n imei           = " + imei
                            + "\n idpSessionId   = " + idpSessionId
                            + "\n request length (" + reqBytes.length + ") < 45 bytes");
                    // подтверждение отказа
                    write(new byte[]{1});
                    // 45 = 4 zeros + 4 length + codec + count + a 30-byte minimal record +
                    // repeated count + 4 CRC. The minimal record is 24 fixed bytes plus eventIO,
                    // nTotal and four group counts of zero.
                    return;
                }
                // первое значение - 4 нулевых байта, 32 бита                
                // переменные
                int iFrom, iTo = 0;
                // разбираем посылку
                iFrom = iTo; iTo = iTo + 4; int zeroes = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // при неверных нулях
                if (zeroes != 0) {
                    // логируем ошибку
                    LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.processRead() : PACKET : ERROR :"
                            +"\n imei           = " + imei 
                            + "\n idpSessionId   = " + idpSessionId
                            + "\n zeroes (" + zeroes + ") != 0");
                    // подтверждение отказа
                    write(new byte[]{1});
                    // A packet whose first 4 bytes are not all zero is rejected here, before its
                    // length field is read.
                    return;
                }
                // длина данных после dataFieldLength и до crc16
                iFrom = iTo; iTo = iTo + 4;  int dataFieldLength = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // при длине данных, не соответствующей длине посылки
                if (dataFieldLength < 1 + 1 + 1 || dataFieldLength > reqBytes.length - iTo - 4) {
                    // логируем ошибку
                    LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.processRead() : PACKET : ERROR :"
                            + "\n imei           = " + imei
                            + "\n idpSessionId   = " + idpSessionId
                            + "\n dataFieldLength (" + dataFieldLength + ") does not match request length (" + reqBytes.length + ")");
                    // подтверждение отказа
                    write(new byte[]{1});
                    // The length must cover at least the codec and the two count bytes (3), and
                    // must leave 4 CRC bytes after its end. For a 45-byte packet, the largest
                    // accepted value is 45 - 8 - 4 = 33.
                    return;
                }
                // кодек                                                                    
                iFrom = iTo; iTo = iTo + 1; int codecId = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // количество записей в номере 1
                iFrom = iTo; iTo = iTo + 1; int numberOfData1 = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // array bytes AVL data                                             
                iFrom = iTo; iTo = iTo + dataFieldLength - 1 - 2;  byte[] bytesAVL = Arrays.copyOfRange(reqBytes, iFrom, iTo);
                // количество записей в номере 2
                iFrom = iTo; iTo = iTo + 1; int numberOfData2 = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // CRC16
                iFrom = iTo; iTo = iTo + 4; int crc16 = new BigInteger(bytesToHex(Arrays.copyOfRange(reqBytes, iFrom, iTo)), 16).intValue();
                // логируем
                LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.processRead() : PACKET :"
                        + "\n imei            = " + imei
                        + "\n idpSessionId    = " + idpSessionId
                        + "\n zeroes          = " + zeroes
                        + "\n dataFieldLength = " + dataFieldLength
                        + "\n codecId         = " + codecId
                        + "\n numberOfData1   = " + numberOfData1
                        + "\n numberOfData2   = " + numberOfData2
                        + "\n crc16           = " + crc16);
                
                //TODO: check crc16
                
                // при количестве записей в номере 1 и номере 2
                if (numberOfData1 != numberOfData2) {
                    // логируем ошибку
                    LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.processRead() : PACKET : ERROR :"
                             + "\n imei          = " + imei  
                             + "\n idpSessionId  = " + idpSessionId
                             + "\n numberOfData1 (" + numberOfData1 + ") not equal numberOfData2 (" + numberOfData2 + ")");
                    // подтверждение отказа
                    write(new byte[]{1});
                    // The records are read from bytesAVL, which is dataFieldLength - 3 bytes long,
                    // with iTo reset to 0. If a record runs past its end, Arrays.copyOfRange pads
                    // the slice with zero bytes, and it throws once the start itself passes the
                    // end. The catch below turns that into a reply of 1.
                    return;
                }
                            // массив мап для посылки iidp
                            List<Map<String,Object>> listAVL = new ArrayList<>();
                            // разбор записей с начала массива bytesAVL
                            iTo = 0;
                            // обрабатываем записи
                            for (int navl = 0; navl < numberOfData1; navl++) {
                                // карта
                                Map<String,Object> map = new LinkedHashMap<>();
                                // The map joins the list before it is filled, so the list keeps
                                // the records in the order they arrived until the sort below. Lon
                                // is read before lat. Their 4-byte values go through intValue,
                                // which keeps the low 32 bits and so restores negative
                                // coordinates. Alt and angle use shortValue, which makes them
                                // signed 16-bit values.
                                listAVL.add(map);
                                // timestamp() milliseconds since 1970
                                iFrom = iTo; iTo = iTo + 8;  long timestamp = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).longValue(); map.put("timestamp",timestamp);
                                // priority
                                iFrom = iTo; iTo = iTo + 1;  int priority = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("priority",priority);     
                                // lon
                                iFrom = iTo; iTo = iTo + 4;  int lon = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("lon",lon);     
                                // lat
                                iFrom = iTo; iTo = iTo + 4;  int lat = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("lat",lat);  
                                // alt (алтитуда)
                                iFrom = iTo; iTo = iTo + 2;  int alt = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).shortValue();  map.put("alt",alt);  
                                // angle (курс)
                                iFrom = iTo; iTo = iTo + 2;  int angle = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).shortValue();  map.put("angle",angle);  
                                // satelites
                                iFrom = iTo; iTo = iTo + 1;  int satelites = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("satelites",satelites);         
                                // speed
                                iFrom = iTo; iTo = iTo + 2;  int speed = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("speed",speed);     
                                // eventIO
                                iFrom = iTo; iTo = iTo + 1;  int eventIO = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("eventIO",eventIO);     
                                // nTotal
                                iFrom = iTo; iTo = iTo + 1;  int nTotal = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("nTotal",nTotal);     
                                // n1Byte - количество двухзначных коротких посылок
                                iFrom = iTo; iTo = iTo + 1;  int n1Byte = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("n1Byte",n1Byte);     
                                // The 1-byte group stores each value as 2 hex characters under "p"
                                // plus the decimal id. For example, id 0x15 with value 0x03
                                // becomes "p21" = "03". An id repeated in a later group overwrites
                                // the earlier entry.
                                for (int in = 0; in < n1Byte; in++) {
                                    // id и значение
                                    iFrom = iTo; iTo = iTo + 1;  int id = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  
                                    // The value is kept as a hex string, not a number, so its
                                    // width is preserved for the later lookups.
                                    iFrom = iTo; iTo = iTo + 1;  String val = bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo));
                                    // Keys use the decimal id, so 0xC9 is found below as "p201".
                                    map.put("p" + id, val);
                                }
                                // n2Byte - количество четырехзначных коротких посылок
                                iFrom = iTo; iTo = iTo + 1;  int n2Byte = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("n2Byte",n2Byte);     
                                // The 2-byte group works the same way but keeps 4 hex characters
                                // per value, for example "0154".
                                for (int in = 0; in < n2Byte; in++) {
                                    // id и значение
                                    iFrom = iTo; iTo = iTo + 1;  int id = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  
                                    // Reads the 2-byte value for the id just read.
                                    iFrom = iTo; iTo = iTo + 2;  String val = bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo));
                                    // Stored under the same "p" plus id scheme as the other
                                    // groups.
                                    map.put("p" + id, val);
                                }
                                // n4Byte - количество восьмизначных коротких посылок
                                iFrom = iTo; iTo = iTo + 1;  int n4Byte = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("n4Byte",n4Byte);     
                                // The 4-byte group keeps 8 hex characters per value.
                                for (int in = 0; in < n4Byte; in++) {
                                    // id и значение
                                    iFrom = iTo; iTo = iTo + 1;  int id = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();    
                                    // Reads the 4-byte value for the id just read.
                                    iFrom = iTo; iTo = iTo + 4;  String val = bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo));
                                    // Stored under the same key scheme, so it can overwrite a
                                    // smaller group's entry with the same id.
                                    map.put("p" + id, val);
                                }
                                // n8Byte - количество шестнадцатизначных коротких посылок
                                iFrom = iTo; iTo = iTo + 1;  int n8Byte = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  map.put("n8Byte",n8Byte);     
                                // The 8-byte group keeps 16 hex characters. Because the value
                                // stays text, it cannot overflow a Java integer here.
                                for (int in = 0; in < n8Byte; in++) {
                                    // id и значение
                                    iFrom = iTo; iTo = iTo + 1;  int id = new BigInteger(bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo)), 16).intValue();  
                                    // Reads the 8-byte value for the id just read.
                                    iFrom = iTo; iTo = iTo + 8;  String val = bytesToHex(Arrays.copyOfRange(bytesAVL, iFrom, iTo));
                                    // Stored under the same key scheme as the other groups.
                                    map.put("p" + id, val);
                                }
                                
                                // 0xC9 (201) - уровень топлива 1
                                if (map.get("p201") != null) {
                                    // The hex text is read as an unsigned number, so "0154" gives
                                    // fuel1 = 340. If id 201 arrived in the 8-byte group, intValue
                                    // keeps only its low 32 bits. The result is an Integer, which
                                    // matches the cast in prepareAndEmitParameters.
                                    Integer fuel1 = new BigInteger((String) map.get("p201"), 16).intValue(); map.put("fuel1", fuel1);    
                                }
                                
                                // 0xCB (203) - уровень топлива 2
                                if (map.get("p203") != null) {
                                    // Same conversion for id 203 into fuel2. The key stays absent
                                    // when the record lacks that id, which later leaves key 19
                                    // unset.
                                    Integer fuel2 = new BigInteger((String) map.get("p203"), 16).intValue(); map.put("fuel2", fuel2);    
                                }

                                // логируем
                                LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.processRead() : PACKET : AVL :"
                                        + "\n imei         = " + imei 
                                        + "\n idpSessionId = " + idpSessionId
                                        + "\n timestamp    = " + timestamp + " " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(timestamp))
                                        + "\n priority     = " + priority
                                        + "\n lat          = " + lat + " (" + lat / 10000000.0 + ")"
                                        + "\n lon          = " + lon + " (" + lon / 10000000.0 + ")"
                                        + "\n alt          = " + alt
                                        + "\n angle        = " + angle
                                        + "\n satelites    = " + satelites
                                        + "\n speed        = " + speed
                                        + "\n fuel1        = " + map.get("fuel1")
                                        + "\n fuel2        = " + map.get("fuel2")
                                );
                            }
                            // сортируем список 
                            listAVL = listAVL.stream().sorted( (m1,m2) -> { Long t1 = (Long) m1.get("timestamp"); Long t2 = (Long) m2.get("timestamp");
                                // This sort is stable, so records with equal timestamps keep the
                                // order they arrived in. Sorting matters because
                                // prepareAndEmitParameters sets key 1001 to true only for the last
                                // record, which is then the newest one. The success reply echoes
                                // numberOfData1, which came from one byte and so always fits the
                                // (byte) cast.
                                return t1.compareTo(t2);
                            }).collect(Collectors.toList());
                            // логируем
                            LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.processRead() : list : AVL :"
                                    + "\n imei          = " + imei
                                    + "\n idpSessionId  = " + idpSessionId 
                                    + "\n listAVL.size  = " + listAVL.size()
                                    + "\n listAVL       = " + listAVL
                            );
                            // посылаем сообщения на сервер
                            boolean isOk = prepareAndEmitParameters(listAVL);
                            // реагирование на результат
                            if (isOk) {      
                                // подтверждение данных 00 00 00 <numberOfData1>
                                write(new byte[]{0,0,0,(byte) numberOfData1});

                            } else {
                                // подтверждение отказа
                                write(new byte[]{1});
                            }
            } // try 
            catch (Exception ex) {
                // логируем
                LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.processRead() : PACKET : ERROR :"
                        + "\n imei         = " + imei
                        + "\n idpSessionId = " + idpSessionId
                        + "\n ex           = " + ex);
                // подтверждение отказа
                write(new byte[]{1});
            }
        } // else 
    }

    /**
     * Метод для подготовки и посылки параметров 
     * @param listMapVals - список мапов
     * @return 
     */
    private boolean prepareAndEmitParameters(List<Map<String, Object>> listMapVals) {
        // результат
        boolean isOk = true;
        // не передаем пустой список
        if (listMapVals.isEmpty()) return isOk;
        // считаем accountCode и oid
        Integer accountCode = Obj.extIdFromIMEI(imei);
        // accountCode and oid receive the same Obj.extIdFromIMEI result.
        Integer oid = Obj.extIdFromIMEI(imei);
        // список датчиков
        Map<Integer, DeviceInputType> inputs = new HashMap<>();
        // два доступных порта
        DeviceInputType dit3 = new DeviceInputType(3, 1, 0);
        // The two DeviceInputType entries, keyed 3 and 4, sit in one map shared by every record in
        // the batch.
        DeviceInputType dit4 = new DeviceInputType(4, 1, 0);
        // Registers input 3 in the shared map.
        inputs.put(3, dit3);
        // Registers input 4 in the shared map.
        inputs.put(4, dit4);
        // коллекция IDPMessage
        List<IDPMessage> listMessages = new ArrayList<>();
        // количество обрабатываемых записей
        final Integer nRec = listMapVals.size();
        // обрабатываем записи
        for (int iRec = 0; iRec < nRec; iRec++) {
            // карта со значениями
            Map<String, Object> mapVals = listMapVals.get(iRec);
            // значения
            Long avlTimestamp = (Long)    mapVals.get("timestamp");
            // These casts rely on processRead storing Integer values for these keys and a Long for
            // the timestamp. A missing fuel key yields null, which is checked before use.
            Integer avlLat     = (Integer) mapVals.get("lat");
            // The raw longitude, still in units of 1e-7 degree.
            Integer avlLon     = (Integer) mapVals.get("lon");
            // Altitude as the signed short value from the record.
            Integer avlAlt     = (Integer) mapVals.get("alt");
            // Speed as read from the record, before the conversion below.
            Integer avlSpeed   = (Integer) mapVals.get("speed");
            // Course as the signed short value from the record.
            Integer avlAngle   = (Integer) mapVals.get("angle");
            // Satellite count from its single byte.
            Integer avlSatelites  = (Integer) mapVals.get("satelites");
            // Null unless the record carried id 201.
            Integer avlFuel1  = (Integer) mapVals.get("fuel1");
            // Null unless the record carried id 203.
            Integer avlFuel2  = (Integer) mapVals.get("fuel2");
            // объект IDPVoyagerHistoryRec для записи данных в мап
            IDPVoyagerHistoryRec hr = new IDPVoyagerHistoryRec(0,oid, accountCode, -1, imei, V_FIRMWARE, inputs);
            // поля
            Integer rid = new Long( avlTimestamp / 1000).intValue();
            // 4, 1002
            hr.put(4              , rid);              
            // rid is the record time in whole seconds, used for both key 4 and key 1002. For
            // example, 1600000000123 ms gives 1600000000.
            hr.put(1002           , rid);
            // 2
            Integer recType = 2;
            // The record type is stored as a Byte, not an Integer.
            hr.put(2              , recType.byteValue());
            // 1003
            hr.put(1003           , 1);
            // 5
            Double lat = wgs84ToNMEA( avlLat / 10000000.0 );
            // The raw value in 1e-7 degree is turned into degrees, then into degree-minute form,
            // then scaled by 100000. A negative value stores its magnitude with the top bit set.
            // For example, 556000000 gives 55.6° → 5536.0 → 553600000, and -55.6° gives 553600000
            // | 0x80000000.
            hr.put(5              , (lat >= 0) ? ( new Double( lat * 100000 ).intValue() ) : ( new Double(- lat * 100000 ).intValue() | 0x80000000 ) );
            // 6
            Double lon = wgs84ToNMEA( avlLon / 10000000.0 );
            // Same encoding for longitude. At 180°, the scaled value 1800000000 still fits in an
            // int before the sign bit is added.
            hr.put(6              , (lon >= 0) ? ( new Double( lon * 100000 ).intValue() ) : ( new Double(- lon * 100000 ).intValue() | 0x80000000 ) );
            // 11
            Integer alt = avlAlt;
            // Altitude is narrowed to a Short.
            hr.put(11             , alt.shortValue());
            // 9
            Double speed = avlSpeed * 1000.0 / 1.85;
            // Multiplying by 1000 and dividing by 1.85 truncates toward zero. For example, 37
            // becomes 37000 / 1.85 = 20000.
            hr.put(9              , speed.intValue());
            // 12
            Integer course = avlAngle;
            // Course is narrowed to a Short.
            hr.put(12             , course.shortValue());
            // 13
            Double hdop = 0.0;
            // HDOP is always written as 0, because no dilution value is read from the record.
            hr.put(13             , hdop.intValue());
            // 14
            Double vdop = 0.0;
            // VDOP is fixed at 0 for the same reason.
            hr.put(14             , vdop.intValue());
            // 55
            Double pdop = 0.0;
            // PDOP is fixed at 0 for the same reason.
            hr.put(55             , pdop.intValue());
            // 10
            Integer satelites = avlSatelites;
            // The satellite count is narrowed to a Byte.
            hr.put(10             , satelites.byteValue());
            // 1000 - IS_VALID_GPS
            hr.put(1000           , 1);
            // 1001 - IS_LAST_GPS
            if (iRec == (nRec - 1)) 
                 hr.put(1001      , true);
            else hr.put(1001      , false);
            // 17 - значение топлива fuel 1
            if (avlFuel1 != null) {
                // Fuel 1 is written only when the record carried id 201. Otherwise key 17 is left
                // unset.
                Short fuel1 = avlFuel1.shortValue();
                // Stored as a Short, so readings above 32767 wrap.
                hr.put(17         , fuel1);
            }
            // 19 - значение топлива fuel 2
            if (avlFuel2 != null) {
                // Fuel 2 is written only when the record carried id 203. Otherwise key 19 is left
                // unset.
                Short fuel2 = avlFuel2.shortValue();
                // Stored as a Short, like fuel 1.
                hr.put(19         , fuel2);
            }
            // 7 - дата BCD
            Long timestamp = avlTimestamp; 
            // конвертируем
            LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.of("UTC"));
            // дата
            int bcdDate = Utils.toBCD( ld.getDayOfMonth() * 10000 + ld.getMonthValue() * 100 + ld.getYear() % 100 );
            // поле даты
            hr.put(7, bcdDate);
            // 8 - время BCD
            int bcdTime = Utils.toBCD( ld.getHour() * 10000 + ld.getMinute() * 100 + ld.getSecond() );
            // поле времени
            hr.put(8, bcdTime);
            // сообщение
            IDPMessage message = new IDPMessage(connector, hr, idpSessionId);
            // By this point keys 7 and 8 hold the record's UTC date and time. The date is packed
            // as day, month and two-digit year. The time is packed as hours, minutes and seconds;
            // for example, 13:05:09 becomes 130509 before Utils.toBCD.
            message.setImei(imei);
            // Each message carries the same firmware string as the session.
            message.setFirmware( V_FIRMWARE);
            // The receive date is the server's current time, not the record timestamp.
            message.setReceiveDate(new Date());
            // добавляем в список отправляемых данных
            listMessages.add(message);
        }
        // преобразуем
        IDPMessage[] messages = listMessages.toArray(new IDPMessage[0]);
        // пересылаем
        isOk = idpSessionOnMessages(messages);
        // The whole batch goes in one send, so the packet is acknowledged or rejected as a unit.
        // An empty list returns true without any send.
        return isOk;
    }
    
    /**
     * Метод для посылки тревоги*
     * @param code
     * @param isAlarm
     * @return 
     */
    private boolean prepareAndEmitAlert(int code, boolean isAlarm) {
        // результат
        boolean isOk = true;
        // считаем accountCode и oid
        Integer accountCode = Obj.extIdFromIMEI(imei);
        // Same ids as in prepareAndEmitParameters, again derived from the IMEI.
        Integer oid = Obj.extIdFromIMEI(imei);
        // формируем объект тревоги
        ContactHistoryRec hr = new ContactHistoryRec();       
        // The alert carries the IMEI and the ids just derived.
        hr.imei        = imei;
        // Object id from the IMEI.
        hr.oid         = oid;
        // Account code, the same value as oid.
        hr.accountCode = accountCode;
        // The alarm flag is true for a drop or replaced connection and false for the connect
        // notice.
        hr.alarm       = isAlarm;
        // Callers pass 760 here.
        hr.eventCode   = code;
        // The zone number is always 0.
        hr.zoneNum     = 0;
        // The partition number is always 0.
        hr.partitionNum= 0;
        // The event time is the server's current time.
        hr.date        = new Date();
        // The CRC is set to 0, not computed.
        hr.crc         = 0;  
        // The receive time is also the server's current time.
        hr.receiveDate = new Date();
        // The channel is set to UNKNOWN.
        hr.channel     = SessionChannelType.UNKNOWN.getValue();
        // сообщение
        IDPMessage message = new IDPMessage(connector, hr, idpSessionId);       
        // The message is tagged with the IMEI.
        message.setImei(imei);
        // The message is tagged with the firmware string.
        message.setFirmware(V_FIRMWARE);
        // The receive date is set to the server's current time.
        message.setReceiveDate(new Date()); 
        // массив сообщений
        IDPMessage[] messages = new IDPMessage[]{message};
        // пересылаем
        isOk = idpSessionOnMessages(messages);
        // логируем
        LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.prepareAndEmitAlert() : ALERT :"
                + "\n imei         = " + imei
                + "\n idpSessionId = " + idpSessionId 
                + "\n code         = " + code 
                + "\n isAlarm      = " + isAlarm);
        // True only when idpSessionOnMessages sent the alert without a handler exception.
        return isOk;
    }
    
    /**
     * Посылка сообщений вслучае открытой сессии 
     * @param messages
     * @return 
     */
    private boolean idpSessionOnMessages(IDPMessage[] messages) {
        // результат
        boolean isOk = true;
        // A session is opened first if needed. If opening fails, idpSessionId stays null and false
        // is returned without a send. Only IDPMessageHandlerException is caught here. Other
        // exceptions propagate to the caller, and on the data path processRead then replies with
        // 1.
        try {
            // проверка в случае если сессия не открыта
            idpSessionGetOrOpen();
            // сессия не открылась - сообщения не передаем
            if (idpSessionId == null) return false;
            // передаем сообщения
            connector.getHandler().onMessages(connector, idpSessionId, imei, messages);
            // логируем
            LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.idpSessionOnMessages() : ON :"
                    + "\n imei         = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n count        = " + messages.length
            );
        } catch (IDPMessageHandlerException ex) {
            // логируем
            LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.idpSessionOntMessages() : ON : ERROR :"
                    + "\n imei         = " + imei
                    + "\n idpSessionId = " + idpSessionId 
                    + "\n count        = " + messages.length
                    + "\n ex           = " + ex);
            // After a handler failure the session is closed, so the next batch starts a session
            // with a new UUID.
            isOk = false;
            // закрываем сессию и сбрасываем сессию
            idpSessionClose();
        }
        // True when the messages reached the handler.
        return isOk;
    }

    /**
     * Вспомогательные методы для работы с сессиями
     */
    private void idpSessionGetOrOpen() {
        // номер терминала не определен
        if (imei == null) return;
        // сессия открыта (идентификатор сессии задан)
        if (idpSessionId != null) return;
        // генерируем случайный идентификатор сессии 
        idpSessionId = UUID.randomUUID().toString();
        // считаем oid
        Integer oid = Obj.extIdFromIMEI(imei);
        // формируем ObjIdent
        ObjIdent ident = new ObjIdent(imei, oid);
        // открываем сессию
        SessionProps props = new SessionProps();
        // The open event carries the same firmware string as the messages.
        props.setFirmware( V_FIRMWARE );
        // Any exception from the handler is caught, not only IDPMessageHandlerException.
        try {
            // The id is assigned before this call so the handler receives it. If the call throws,
            // the catch clears the id again.
            connector.getHandler().onSessionOpened(connector, idpSessionId, ident, props);
            // логируем
            LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.idpSessionGetOrOpen() : OPEN :"
                    + "\n imei         = " + imei
                    + "\n idpSessionId = " + idpSessionId
            );
        } catch (Exception ex) {
            // закрываем сессию -> сбрасываем идентификатор если случилось исключение
            LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.idpSessionGetOrOpen() : OPEN : ERROR :"
                    + "\n imei         = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n ex           = " + ex);
            // Clearing the id makes idpSessionOnMessages return false, and the next send tries to
            // open again.
            idpSessionId = null;
        }
    }

    /**
     * Вспомогательные методы для работы с сессиями
     */
    private void idpSessionClose() {
        // номер терминала не определен
        if (imei == null) return;
        // сессия не открыта (идентификатор сессии не задан)
        if (idpSessionId == null) return;
        // считаем oid
        Integer oid = Obj.extIdFromIMEI(imei);
        // формируем ObjIdent
        ObjIdent ident = new ObjIdent(imei, oid);
        // закрываем сессию
        SessionProps props = new SessionProps();
        // The close event mirrors the open event's props.
        props.setFirmware( V_FIRMWARE);
        // Any failure while closing is logged and swallowed.
        try {
            // The id is cleared after this call whether it succeeds or throws, so a failed close
            // is never retried for the same id.
            connector.getHandler().onSessionClosed(connector, idpSessionId, ident, props);
            // логируем
            LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.idpSessionClose() : CLOSE :"
                    + "\n imei         = " + imei
                    + "\n idpSessionId = " + idpSessionId
            );
        } catch (Exception ex) {
            // логируем ошибку закрытия сессии
            LOGGER.log(Level.SEVERE, "---- TeltonikaFmbProcessor.idpSessionClose() : CLOSE : ERROR :"
                    + "\n imei         = " + imei
                    + "\n idpSessionId = " + idpSessionId
                    + "\n ex           = " + ex);
        }
        // сбрасываем идентификатор
        idpSessionId = null;
    }

    /**
     * Обрабатываем подключение определенного номера IMEI
     * посылка уведомления
     */
    private void handleImeiConnect() {
        // The previous connection is captured under the lock and closed outside it.
        Connection connectionLast;
        // Holding the map lock makes setIsConnect and the swap of the last connection a single
        // step, relative to other connections running handleImeiDisconnect.
        synchronized (mapImaiConnectionLast) {
            // регистрируем в трекере
            ((TeltonikaFmbServerConnector) connector).setIsConnect(imei, true); 
            // запоминаем текущее соединение как последнее
            connectionLast = mapImaiConnectionLast.get(imei);
            // The put replaces any older connection for this IMEI. The older connection's own
            // disconnect handler will not match the map and so sends no drop alert. That is why a
            // drop alert (alarm true) is emitted here before the connect alert (alarm false).
            mapImaiConnectionLast.put(imei, connection);
        }
        // если было старое соединение
        if (connectionLast != null) {
            // отключаем его
            connectionLast.closeSilently();
            // уведомление
            prepareAndEmitAlert(760, true);
        }
        // уведомление о подключении
        prepareAndEmitAlert(760, false);
        // логируем
        LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.handleImeiConnect() : HANDLE : CONNECT :"
                + "\n imei           = " + imei
                + "\n connectionLast = " + connectionLast
                + "\n connection     = " + connection);
    }

    /**
     * Обрабатываем разрыв соединения определенного номера IMEI
     * посылка уведомления
     */
    private void handleImeiDisconnect() {
        // The newest connection seen for this IMEI, read under the lock.
        Connection connectionLast;
        // Set only when this connection is still the newest one for the IMEI.
        boolean isLast = false;
        // The entry is removed and the IMEI marked disconnected only when this connection is still
        // the newest one. A connection already replaced leaves the newer entry untouched.
        synchronized (mapImaiConnectionLast) {
            // последнее соединение для номера
            connectionLast = mapImaiConnectionLast.get(imei);
            // если это последнее соединение
            if (connection.equals(connectionLast)) {
                // регистрируем в трекере разрыв 
                ((TeltonikaFmbServerConnector) connector).setIsConnect(imei, false);
                // потом метод handleImeiConnect() сам добавит
                mapImaiConnectionLast.remove(imei);
                // Marks that this was the newest connection, so the drop alert will be sent.
                isLast = true;
            }
        }
        // The alert must go out before idpSessionClose. Sending it afterwards would reopen a
        // session through idpSessionGetOrOpen, and that session would stay open once imei is
        // cleared.
        if (isLast) {
            // уведомление
            prepareAndEmitAlert(760, true);
        } 
        // закрываем сессию
        idpSessionClose();
        // логируем
        LOGGER.log(Level.FINE, "---- TeltonikaFmbProcessor.handleImeiDisconnect() : HANDLE : DISCONNECT :"
                + "\n imei           = " + imei
                + "\n connectionLast = " + connectionLast
                + "\n connection     = " + connection);
    }

    /**
     * write(byte[] ansBytes)
     * Метод для посылки ответа на запрос.
     * @param ansBytes
     */
    private boolean write(byte[] ansBytes) {
        // если возможно посылаем
        if (connection.canWrite()) {
            // The reply is written only when the connection can accept writes.
            connection.write(ansBytes);
            // True means the write was handed to the connection.
            return true;
        }
        // ошибка записи
        return false;
    }

    /* 
     * Функции для смены местами байтов в буфере данных (swapHex предполагает четное число символов).
     */ 
    private byte[] swapBytes(byte[] inBytes) {
        // Reverses byte order; for example, {1,2,3} becomes {3,2,1}. An empty input gives an empty
        // array.
        byte[] outBytes = new byte[inBytes.length];
        // Copies each input byte to the mirrored position.
        for (int i = 0; i < inBytes.length; i++) {
            // Byte i goes to index length - 1 - i.
            outBytes[inBytes.length - 1 - i] = inBytes[i];
        }
        // Returns the reversed copy.
        return outBytes;
    }

    /**
     * Reverses the order of 2-character pairs; for example, "A1B2C3" becomes "C3B2A1". With an odd
     * length, the first character is dropped.
     */
    private String swapHex(String inHex) {
        // The result is built up by string concatenation.
        String outHex = "";
        // Loops once per complete pair.
        for (int i = 0; i < inHex.length() / 2; i++) {
            // Takes pairs from the end of the string working backwards.
            outHex = outHex + inHex.substring(inHex.length() - 2 - i * 2, inHex.length() - i * 2);
        }
        // Returns the reversed pairs.
        return outHex;
    }

    /**
     * хелперы*
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Feeds every numeric read in processRead. The hex text is parsed by new BigInteger(hex, 16)
     * as unsigned big-endian; for example, {0x01,0x2C} gives "012C", which is 300.
     */
    private String bytesToHex(byte[] bytes) {
        // Two hex characters per byte.
        char[] hexChars = new char[bytes.length * 2];
        // Walks the input bytes in order.
        for (int j = 0; j < bytes.length; j++) {
            // The mask stops sign extension, so byte -1 becomes 255 and then "FF".
            int v = bytes[j] & 0xFF;
            // The high nibble becomes the first character.
            hexChars[j * 2] = hexArray[v >>> 4];
            // The low nibble becomes the second character.
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        // The digits are uppercase, from hexArray.
        return new String(hexChars);
    }

    /**
     * The inverse of bytesToHex, reading two characters per byte. A trailing odd character is
     * ignored.
     */
    private byte[] hexToBytes(String str) {
        // Output length is half the text length, rounded down.
        byte[] bytes = new byte[str.length() / 2];
        // Converts one character pair per output byte.
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0–255, and the cast wraps it, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        // Returns the decoded bytes.
        return bytes;
    }

    /**
     * Formats bytes for logging; for example, {0x01,0xFF}. An empty array gives "{}".
     */
    private String printBytes(byte[] bytes) {
        // строка hex для печати
        String out = "{";
        // Builds the list in input order.
        for (int ib = 0; ib < bytes.length; ib++) {
            // A comma is added before every entry except the first.
            if (ib > 0) {
                // Separator between entries.
                out += ",";
            }
            // %02X prints a negative byte as its unsigned value, so -1 prints as 0xFF.
            out += String.format("0x%02X", bytes[ib]);
        }
        // Closes the braces.
        out += "}";
        // Returns the formatted list.
        return out;
    }

    /**
     * Turns decimal degrees into degrees × 100 plus minutes; for example, 37.5 becomes 3730.0.
     */
    private double wgs84ToNMEA(double dw) {
        // Works on the absolute value; the sign is restored at the end.
        double dwA = Math.abs(dw);
        // The cast to long truncates to the whole-degree part.
        double dwG = (long) (dwA);
        // The fractional degrees become minutes: 0.5 × 60 = 30.
        double dn = dwG * 100.0 + (dwA - dwG) * 60.0;
        // An input of 0 returns -0.0, which still passes the caller's >= 0 test and so gets no
        // sign bit.
        return (dw > 0) ? dn : - dn;
    }
}
