/*
 * Turns raw bytes from one Grizzly connection into HTTP POST requests and answers each complete
 * request with a bodiless HTTP/1.0 response. processConnect must run first so that processRead
 * starts in header-waiting mode. processRead buffers bytes until the blank line that ends the
 * header, then parses it with selectPartHeaderFromRequestAndParse and checks the method, URL and
 * length. It then gathers the body across later reads, decodes it as UTF-8 JSON, and routes it by
 * URL. A status body becomes a list of IMEIs for the connector; a history body becomes one history
 * record for the connector's idpSessionOnMessage.
 */
package ru.melnonor.idp.protocol.inhttp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.bin.DeviceInputType;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.Utils;

/**
 * Holds per-connection parsing state, so one instance serves one connection and keeps state
 * between successive processRead calls.
 */
public class InHttpProcessor {
    
    private final static Logger LOGGER = Logger.getLogger("IdpInHttpServer");
    
    /**
     * Set from the request URL in processRead; it picks the branch that consumes the finished
     * body.
     */
    private final static int CONTENT_TYPE_HISTORY = 1;
    private final static int CONTENT_TYPE_STATUS = 2;
    /**
     * Holds the body kind of the request being read; it keeps its last value until the next header
     * sets it again.
     */
    int contentType;
    
    private final IDPConnector idpConnector;
    private final Connection connection;
    
    /**
     * Body bytes collected so far; only the first contentLengthCur bytes are valid, and the array
     * may be shorter than contentLength while more bytes are still due.
     */
    byte[] contentBytes;
    /**
     * Bytes of a header that has no terminating blank line yet; they are prepended to the next
     * read and then cleared.
     */
    byte[] headerBytes;
    /**
     * Declared Content-Length of the current request and the count of body bytes received so far.
     */
    int contentLength;
    int contentLengthCur;
    
    /**
     * Exactly one flag is true after processConnect: header mode or body mode.
     */
    boolean isWaitRecvHeader; 
    boolean isWaitRecvContent;
    
    public InHttpProcessor(IDPConnector connector, Connection connection) {
        this.idpConnector = connector;
        this.connection = connection;
    } 
    
    /**
     * Must be called before the first processRead; otherwise neither flag is set and the first
     * read skips header parsing entirely.
     */
    public void processConnect() {
        isWaitRecvHeader = true;
        isWaitRecvContent = false;
    }
    
    public void processDisconect() {
    }
    
    /**
     * Handles one chunk of received bytes; it may only buffer, or it may finish a request and
     * write a response. Header and length faults answer 400 and close the connection.
     * Body-processing faults answer 400 or 500 and keep the connection open.
     */
    public void processRead(byte[] recvBytes) {
        try {
            if (isWaitRecvHeader) { 
                if (headerBytes != null) {
                    // Joins the stored partial header with the new bytes so the header-end search
                    // and later offsets see one contiguous request.
                    byte[] joined = Arrays.copyOf(headerBytes, headerBytes.length + recvBytes.length);
                    System.arraycopy(recvBytes, 0, joined, headerBytes.length, recvBytes.length);
                    recvBytes = joined;
                    headerBytes = null;
                }
                // Without a CRLF CRLF the header is incomplete, so the whole buffer is kept and
                // nothing is parsed yet.
                if (!hasHeaderEnd(recvBytes)) {
                    headerBytes = recvBytes;
                    return;
                }
                Map<String, String> mapHeader = selectPartHeaderFromRequestAndParse(recvBytes);
                LOGGER.log(Level.FINE, "==== InHttpProcessor.processRead() :\n cid = " + idpConnector.getId() + "\n mapHeader = " + mapHeader); 
                
                // An empty map means the request line did not split into exactly three parts, or
                // parsing threw.
                if (mapHeader.isEmpty()) { // wrong header
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                String headerMethod = mapHeader.get("HEADER_METHOD"); 
                // Only POST is accepted; any other method or a missing method gets 400 and a
                // closed connection.
                if (headerMethod == null || !headerMethod.equals("POST")) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                String headerUrl = mapHeader.get("HEADER_URL");
                if (headerUrl == null) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                // history
                if (headerUrl.contains("history")) {
                    // The URL is matched by substring and "history" is tested first. A URL
                    // containing both words is therefore treated as history.
                    contentType = CONTENT_TYPE_HISTORY; 
                }
                // status
                else if (headerUrl.contains("status")) {
                    contentType = CONTENT_TYPE_STATUS;
                }
                else {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                // HEADER_LENGTH is only absent when the parser never found a request line, so this
                // guards the Integer parse below.
                if (mapHeader.get("HEADER_LENGTH") == null) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                // A non-numeric Content-Length makes new Integer throw; the outer catch then
                // answers 400 and closes.
                int headerLength = new Integer(mapHeader.get("HEADER_LENGTH"));
                contentLength = (mapHeader.get("CONTENT-LENGTH") != null ? 
                                    (new Integer(mapHeader.get("CONTENT-LENGTH"))) 
                                        : 0);
                // A missing or zero Content-Length is rejected, so every accepted request carries
                // a body.
                if (contentLength <= 0) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                // More bytes after the header than the declared length means extra data in the
                // same read, for example a second request. It is rejected rather than split.
                if ((recvBytes.length - headerLength) > contentLength) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                // The part of this read after the header is the start of the body. For example, a
                // 26-byte header in a 40-byte read leaves 14 body bytes.
                contentBytes = Arrays.copyOfRange(recvBytes, headerLength, recvBytes.length);
                contentLengthCur = recvBytes.length - headerLength;

                // A partial body switches to body mode and returns; later reads append to
                // contentBytes.
                if (contentLengthCur < contentLength) {
                    isWaitRecvHeader = false;
                    isWaitRecvContent = true;
                    return;
                }
                
                // A complete body in the first read skips body mode and goes straight to
                // processing.
                isWaitRecvHeader = true;
                isWaitRecvContent = false;
            }
            
            if (isWaitRecvContent) {
                // A chunk that would overshoot the declared length is rejected, because the body
                // array is only grown up to contentLength.
                if ((contentLengthCur + recvBytes.length) > contentLength) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    connection.closeSilently();
                    return;
                }
                
                // Grows the array before the copy so System.arraycopy has room for the new bytes.
                ensureContentCapacity(contentLengthCur + recvBytes.length);
                System.arraycopy(recvBytes, 0, contentBytes, contentLengthCur, recvBytes.length);
                contentLengthCur = contentLengthCur + recvBytes.length;
                
                if (contentLengthCur < contentLength) {
                    return;
                }
            }
            
            // Resets for the next request on the same connection before the body is processed.
            // contentBytes and contentType stay valid for the code below.
            isWaitRecvHeader = true;
            isWaitRecvContent = false;
            contentLengthCur = 0;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpProcessor.processRead() :\n cid = " + idpConnector.getId() + "\n parse http ex = " + ex);
            // Any exception while framing the request lands here and ends the connection with 400.
            byte[] sendBytes = prepareResponse400BadRequest();
            write(sendBytes);
            connection.closeSilently();
            return;
        }
        
        try {
            // Body processing runs only once a whole body has arrived; every earlier path has
            // already returned.
            if (contentType == CONTENT_TYPE_STATUS) {
                List<Long> listStatus = parseStatus(new String(contentBytes, "UTF-8"));
                // parseStatus returns null on any parse failure. The client then gets 400, but the
                // connection stays open.
                if (listStatus == null) {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                    return;
                }
                else {
                    ((InHttpServerConnector) idpConnector).setListImeiConnections(listStatus);
                    // The parsed IMEI list is handed to the connector before 200 is sent.
                    byte[] sendBytes = prepareResponse200OK();
                    write(sendBytes);
                    return;
                }
            }
            
            if (contentType == CONTENT_TYPE_HISTORY) {
                // The result comes from the connector's idpSessionOnMessage, or is false when the
                // JSON could not be turned into a record.
                boolean ok = prepareAndEmitDataIDP(new String(contentBytes, "UTF-8"));
                if (ok) {
                    byte[] sendBytes = prepareResponse200OK();
                    write(sendBytes);
                }
                else {
                    byte[] sendBytes = prepareResponse400BadRequest();
                    write(sendBytes);
                }
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpProcessor.processRead() :\n cid = " + idpConnector.getId() + "\n data processing ex = " + ex);
            // A failure while processing a well-framed body is answered with 500 rather than 400,
            // and the connection is not closed.
            byte[] sendBytes = prepareResponse500ServerError();
            write(sendBytes);
        }
    }
    
    /**
     * Scans for CRLF CRLF; the bound i + 3 < length keeps the four-byte window inside the array,
     * so inputs shorter than four bytes return false.
     */
    private static boolean hasHeaderEnd(byte[] bytes) {
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n' && bytes[i + 2] == '\r' && bytes[i + 3] == '\n') return true;
        }
        return false;
    }
    
    /**
     * Casts to Number, so a JSON string in a numeric field throws ClassCastException and the
     * caller's catch rejects the record.
     */
    private static Double toDouble(Object o) {
        return o == null ? null : ((Number) o).doubleValue();
    }
    
    /**
     * Grows toward the doubled size, but not past contentLength unless required is larger. For
     * example, length 10, need 15 and contentLength 100 give max(15, min(100, 20)) = 20.
     */
    private void ensureContentCapacity(int required) {
        if (contentBytes.length < required) {
            int size = Math.max(required, Math.min(contentLength, contentBytes.length * 2));
            contentBytes = Arrays.copyOf(contentBytes, size);
        }
    }
    
    /**
     * Drops the bytes and returns false when the connection cannot take a write; no caller checks
     * the result.
     */
    private boolean write(byte[] sendBytes) {
        if (connection.canWrite()) {
            connection.write(sendBytes);
            return true;
        }
        return false;
    }
    
    /**
     * Returns true only if the connector accepted the record. Any missing required field, wrong
     * JSON type or parse error is logged and yields false.
     */
    private boolean prepareAndEmitDataIDP(String strJson) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson maps JSON integers that fit in an int to Integer and decimals to Double. The
            // (Integer) casts below therefore reject decimal values, and (Number) accepts both.
            Map<String, Object> mapData = objectMapper.readValue(strJson, HashMap.class);
            
            // The millisecond clock keeps only its low 32 bits, and the mask clears the sign bit,
            // so rid is always in 0 to 2147483647.
            Integer rid = (Long.valueOf(System.currentTimeMillis()).intValue())&(0x7FFFFFFF); // rid;
            
                String firmware = (String) mapData.get("version");

                // imei must be a JSON string of digits; a missing value or a non-numeric string
                // throws and rejects the record.
                Long imei = new Long((String) mapData.get("imei"));
                
                // The timestamp is read as day.month.year hour:minute:second in UTC, for example
                // "25.03.2024 13:05:09".
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Long dateAndTime = sdf.parse((String) mapData.get("date_and_time")).getTime();
                
                // A present "gps" object selects the position-record branch; without it the body
                // is treated as a contact event.
                Map<String, Object> mapGps = (Map<String, Object>) mapData.get("gps");
                if (mapGps != null) {
                    Double latitude = toDouble(mapGps.get("latitude"));
                    Double longitude = toDouble(mapGps.get("longitude"));
                    Double altitude = null;{
                        Number t = (Number) mapGps.get("altitude");
                        if (t!=null) altitude = t.doubleValue();
                    }
                    Double speed = null; {
                        Number t = (Number) mapGps.get("speed");
                        if (t!=null) speed = t.doubleValue();
                    }
                    Double angle = null; {
                        Number t = (Number) mapGps.get("angle");
                        if (t!=null) angle = t.doubleValue();
                    }
                    Double hdop = toDouble(mapGps.get("hdop"));
                    Double vdop = toDouble(mapGps.get("vdop"));
                    Double pdop = toDouble(mapGps.get("pdop"));
                    // sat must be an integral JSON number, or the cast throws.
                    Integer sat = (Integer) mapGps.get("sat");
                    

                    Integer voltage = null;
                    Integer voltage_battery = null;
                    Integer main_power = null;

                    Integer fuelRs485_1 = null;
                    Integer fuelRs485_2 = null;
                    Integer fuelAnalog_1 = null;
                    Integer fuelAnalog_2 = null;
                    Integer fuelFrequency_1 = null;
                    Integer fuelFrequency_2 = null;

                    Integer canFuel_Liter = null;
                    Integer canFuel_Percent = null;
                    Integer engine_Started = null;

                    // All power, fuel and vehicle values are nested under gps.system. Each level
                    // is optional, and an absent level leaves its variables null.
                    Map<String, Object> mapSystem = (Map<String, Object>) mapGps.get("system");
                    if ((mapSystem != null) && !mapSystem.isEmpty()) {
                        Map<String, Object> mapPower = (Map<String, Object>) mapSystem.get("power");

                        if ((mapPower != null) && !mapPower.isEmpty()) {
                            Double d = toDouble(mapPower.get("voltage"));
                            // Volts are stored in hundredths and truncated, for example 12.5
                            // becomes 1250.
                            if (d != null) voltage = (int)(d * 100);    

                            d = toDouble(mapPower.get("voltage_battery"));
                            if (d != null) voltage_battery = (int)(d * 100);   

                            // main_power and engine_started are copied as integers without
                            // scaling.
                            main_power = (Integer) mapPower.get("main_power");
                        }

                        Map<String, Object> mapSensors = (Map<String, Object>) mapSystem.get("sensors");
                        if ((mapSensors != null) && !mapSensors.isEmpty()) {
                            Map<String, Object> mapSensorsFuel = (Map<String, Object>) mapSensors.get("fuel");
                            if ((mapSensorsFuel != null) && !mapSensorsFuel.isEmpty()) {

                                // Only the first two sensors of each fuel list are read, and each
                                // level must be an integral JSON number.
                                List<Map<String, Object>> listFuelRs485 = (List<Map<String, Object>>) mapSensorsFuel.get("rs485_fuel_level_sensor");
                                if ((listFuelRs485 != null) && !listFuelRs485.isEmpty()) {
                                    if (listFuelRs485.size() >= 1) {
                                        Map<String, Object> mapFuelRs485 = listFuelRs485.get(0);
                                        if (mapFuelRs485 != null) {
                                            fuelRs485_1 = (Integer) mapFuelRs485.get("level");
                                        }
                                    }
                                    if (listFuelRs485.size() >= 2) {
                                        Map<String, Object> mapFuelRs485 = listFuelRs485.get(1);
                                        if (mapFuelRs485 != null) {
                                            fuelRs485_2 = (Integer) mapFuelRs485.get("level");
                                        }
                                    }
                                }

                                List<Map<String, Object>> listFuelAnalog = (List<Map<String, Object>>) mapSensorsFuel.get("analog_fuel_level_sensor");
                                if ((listFuelAnalog != null) && !listFuelAnalog.isEmpty()) {
                                    if (listFuelAnalog.size() >= 1) {
                                        Map<String, Object> mapFuelAnalog = listFuelAnalog.get(0);
                                        if (mapFuelAnalog != null) {
                                            fuelAnalog_1 = (Integer) mapFuelAnalog.get("level");
                                        }
                                    }
                                    if (listFuelAnalog.size() >= 2) {
                                        Map<String, Object> mapFuelAnalog = listFuelAnalog.get(1);
                                        if (mapFuelAnalog != null) {
                                            fuelAnalog_2 = (Integer) mapFuelAnalog.get("level");
                                        }
                                    }
                                }

                                List<Map<String, Object>> listFuelFrequency = (List<Map<String, Object>>) mapSensorsFuel.get("frequency_fuel_level_sensor");
                                if ((listFuelFrequency != null) && !listFuelFrequency.isEmpty()) {
                                    if (listFuelFrequency.size() >= 1) {
                                        Map<String, Object> mapFuelFrequency = listFuelFrequency.get(0);
                                        if (mapFuelFrequency != null) {
                                            fuelFrequency_1 = (Integer) mapFuelFrequency.get("level");
                                        }
                                    }
                                    if (listFuelFrequency.size() >= 2) {
                                        Map<String, Object> mapFuelFrequency = listFuelFrequency.get(1);
                                        if (mapFuelFrequency != null) {
                                            fuelFrequency_2 = (Integer) mapFuelFrequency.get("level");
                                        }
                                    }
                                }
                            }

                            Map<String, Object> mapSensorsVehicle = (Map<String, Object>) mapSensors.get("vehicle");
                            if ((mapSensorsVehicle != null) && !mapSensorsVehicle.isEmpty()) {
                                Map<String, Object> mapCan = (Map<String, Object>) mapSensorsVehicle.get("can");
                                if ((mapCan != null) && !mapCan.isEmpty()) {
                                    Map<String, Object> mapCanFuel = (Map<String, Object>) mapCan.get("fuel");
                                    if ((mapCanFuel != null) && !mapCanFuel.isEmpty()) {
                                        canFuel_Liter = (Integer) mapCanFuel.get("fuel_level"); 
                                        canFuel_Percent = (Integer) mapCanFuel.get("fuel_level_percentage"); 
                                    }
                                }
                                engine_Started = (Integer) mapSensorsVehicle.get("engine_started");
                            }
                        }
                    }
                    
                    // Declares which fuel sensor kind feeds input slots 3 and 4. Only fuel values
                    // found above create an entry.
                    Map<Integer, DeviceInputType> mapInputs = new HashMap<>();
                    if (fuelRs485_1 != null) {
                        mapInputs.put(3, new DeviceInputType(3, 1, 0));
                    }
                    if (fuelRs485_2 != null) {
                        mapInputs.put(4, new DeviceInputType(4, 1, 0));
                    }
                    if (fuelAnalog_1 != null) {
                        // A later put for the same slot replaces an earlier one, so if several
                        // kinds are present, frequency overrides analog and analog overrides
                        // rs485.
                        mapInputs.put(3, new DeviceInputType(3, 2, 0));
                    }
                    if (fuelAnalog_2 != null) {
                        mapInputs.put(4, new DeviceInputType(4, 2, 0));
                    }
                    if (fuelFrequency_1 != null) {
                        mapInputs.put(3, new DeviceInputType(3, 3, 0));
                    }
                    if (fuelFrequency_2 != null) {
                        mapInputs.put(4, new DeviceInputType(4, 3, 0));
                    }


                    // Both the account code and oid come from the same IMEI-based call.
                    Integer accountCode = Obj.extIdFromIMEI(imei);
                    Integer oid = Obj.extIdFromIMEI(imei);

                    // Positional values are stored in the record below under numeric keys; values
                    // that are absent are simply not put.
                    IDPVoyagerHistoryRec hr = new IDPVoyagerHistoryRec(0, oid, accountCode, -1, imei, firmware, mapInputs);

                    // rid
                    hr.put(4, rid);
                    // The same rid is stored under two keys.
                    hr.put(1002, rid);
                    hr.put(1001, true);
                    hr.put(1000, 1);



                    // date
                    LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(dateAndTime), ZoneId.of("UTC"));

                    // Packs day, month and two-digit year as decimal digits, for example
                    // 25.03.2024 gives 250324, before Utils.toBCD.
                    int bcdDate = Utils.toBCD(ld.getDayOfMonth() * 10000 + ld.getMonthValue() * 100 + ld.getYear() % 100);

                    hr.put(7, bcdDate);

                    // Time is packed the same way, for example 13:05:09 gives 130509.
                    int bcdTime = Utils.toBCD(ld.getHour() * 10000 + ld.getMinute() * 100 + ld.getSecond());
                    hr.put(8, bcdTime);
                    
                    hr.put(1003, 1);
                    
                    // latitude
                    if (latitude != null) hr.put(5, new Double(latitude * 100000).intValue());
                    // longitude
                    if (longitude != null) hr.put(6, new Double(longitude * 100000).intValue());
                    // altitude
                    if (altitude != null) {
                        // Adding 0.5 before shortValue rounds non-negative values to the nearest
                        // whole number, for example 150.6 becomes 151.
                        altitude += 0.5;
                        hr.put(11, altitude.shortValue());
                    }
                    // speed
                    if (speed != null) {
                        // Speed is scaled by 1000 and truncated, for example 12.5 becomes 12500.
                        speed = speed * 1000d;
                        hr.put(9, speed.intValue());
                    }

                    // angle
                    if (angle != null) {
                        angle += 0.5;
                        hr.put(12, angle.shortValue());
                    }
                    // sat
                    if (sat != null) hr.put(10, sat.byteValue());
                    if (hdop != null) {
                        // Dilution values are kept in tenths and truncated, for example 2.5
                        // becomes 25; vdop and pdop follow the same rule.
                        hdop = hdop * 10d;
                        hr.put(13, hdop.intValue());
                    }
                    if (vdop != null) {
                        vdop = vdop * 10d;
                        hr.put(14, vdop.intValue());
                    }
                    if (pdop != null) {
                        pdop = pdop * 10d;
                        hr.put(55, pdop.intValue());
                    }

                    // Fuel readings are narrowed to short, and CAN percentage to byte, with no
                    // range check.
                    if (fuelRs485_1 != null) hr.put(17, fuelRs485_1.shortValue());
                    if (fuelRs485_2 != null) hr.put(19, fuelRs485_2.shortValue());
                    if (fuelAnalog_1 != null) hr.put(31, fuelAnalog_1.shortValue());
                    if (fuelAnalog_2 != null) hr.put(32, fuelAnalog_2.shortValue());
                    if (fuelFrequency_1 != null) hr.put(29, fuelFrequency_1.shortValue());
                    if (fuelFrequency_2 != null) hr.put(30, fuelFrequency_2.shortValue());
                    if (canFuel_Liter != null) hr.put(103, canFuel_Liter.shortValue());
                    if (canFuel_Percent != null) hr.put(104, canFuel_Percent.byteValue());
                    if (engine_Started != null) hr.put(208, engine_Started);

                    if (voltage != null) hr.put(15, voltage.shortValue());
                    if (voltage_battery != null) hr.put(16, voltage_battery.shortValue());

                    if (main_power != null) hr.put(210, main_power);

                    // The connector decides the outcome; its boolean becomes the HTTP status in
                    // processRead.
                    return ((InHttpServerConnector) idpConnector).idpSessionOnMessage(hr, imei, firmware);
            }
            else {
                // Without "gps" the body must carry a "contact_id" object, or the request is
                // rejected.
                Map<String, Object> mapContact = (Map<String, Object>) mapData.get("contact_id");
                if (mapContact == null) return false;
                
                Integer objectNumber = (Integer) mapContact.get("object_number");
                Integer eventCode = (Integer) mapContact.get("event_code");
                Integer eventType = (Integer) mapContact.get("event_type");
                Integer area = (Integer) mapContact.get("area");
                Integer zone = (Integer) mapContact.get("zone");
                // An event code of 0 is rejected. A missing event_code makes the unboxing throw,
                // and the catch also returns false.
                if (eventCode == 0) return false;
                Integer accountCode = Obj.extIdFromIMEI(imei);
                // An explicit object_number replaces the IMEI-derived account code; oid always
                // stays IMEI-derived.
                if (objectNumber != null) accountCode = objectNumber;
                Integer oid = Obj.extIdFromIMEI(imei);
                
                ContactHistoryRec hr = new ContactHistoryRec();
                hr.id = rid;
                hr.imei = imei;
                hr.oid = oid;
                hr.accountCode = accountCode;
                hr.firmware = firmware;
                hr.date = new Date(dateAndTime);
                hr.receiveDate = new Date();
                hr.eventCode = eventCode;
                // Only event_type 1 marks an alarm. The comparison unboxes, so a missing
                // event_type throws and rejects the record.
                hr.alarm = (eventType == 1);
                hr.partitionNum = area;
                hr.zoneNum = zone;
                hr.channel = SessionChannelType.UNKNOWN.getValue();

                hr.acid = hr.toAcid(false);

                return ((InHttpServerConnector) idpConnector).idpSessionOnMessage(hr, imei, firmware);
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpProcessor.prepareAndEmitDataIDP() :\n cid = " + idpConnector.getId() + "\n ex = " + ex);
            return false;
        }
    }
    
    /**
     * Returns an insertion-ordered map containing HEADER_METHOD, HEADER_URL, HEADER_VERSION,
     * HEADER_LENGTH and each header name in upper case. An empty map means the request line was
     * bad.
     */
    public Map<String, String> selectPartHeaderFromRequestAndParse(byte[] bytes) {
        Map<String, String> headerMap = new LinkedHashMap<>();

        try {
            int len = 0;
            byte[] rn = ("\r\n").getBytes();
            boolean ifRN = false;
            List<String> listLine = new LinkedList<>();

            List<Byte> listByte = new ArrayList<>();

            int ib = 0;
            // Reads byte pairs. A CRLF closes the current line, and a second CRLF right after it
            // marks the end of the header.
            while (ib + 1 < bytes.length) {
                byte b1 = bytes[ib];
                byte b2 = bytes[ib + 1];

                // ifRN records that the previous step consumed a CRLF, so two in a row form the
                // blank line.
                if (b1 == rn[0] && b2 == rn[1]) {
                    if (listByte.size() > 0) {
                        byte[] bs = new byte[listByte.size()];
                        for (int i = 0; i < listByte.size(); i++) bs[i] = listByte.get(i);
                        listLine.add(new String(bs, "UTF-8"));
                        listByte.clear();
                    }
                    // an empty line ends the header
                    if (ifRN) {
                        // len counts every byte through the blank line. For example, "POST
                        // /history HTTP/1.1\r\n\r\n" gives 26, the offset where the body starts.
                        len = ib + 2;
                        break;
                    }

                    ifRN = true;
                    ib = ib + 2;
                }
                else {
                    // A lone CR or LF not paired into CRLF is dropped from the line instead of
                    // ending it.
                    if (b1 != rn[0] && b1 != rn[1]) listByte.add(b1);

                    ifRN = false;
                    ib++;
                }
            }

            if (!listLine.isEmpty()) {
                // The request line is split on single spaces, so a doubled space or a URL
                // containing a space gives the wrong part count.
                String[] hl0 = listLine.get(0).split(" ");
                // wrong header
                if (hl0.length != 3) {
                    return headerMap;
                }
                headerMap.put("HEADER_METHOD", hl0[0]);
                headerMap.put("HEADER_URL", hl0[1]);
                headerMap.put("HEADER_VERSION", hl0[2]);
                // The header length is stored as a string and parsed back to int by processRead.
                headerMap.put("HEADER_LENGTH", "" + len);

                for (int il = 1; il < listLine.size(); il++) {
                    String str = listLine.get(il);
                    // Splits only at the first colon, so values such as host:port stay whole. A
                    // line without a colon gets an empty value, and a repeated name keeps its last
                    // value.
                    String[] hli = str.split(":", 2);
                    headerMap.put(hli[0].toUpperCase(), hli.length > 1 ? hli[1].trim() : "");
                }
            }

            return headerMap;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpProcessor.selectPartHeaderFromRequestAndParse() :\n cid = " + idpConnector.getId() + "\n ex = " + ex);
            return headerMap;
        }
    }
    
    /**
     * Sends an HTTP/1.0 reply with an empty body, so the client needs no further framing.
     */
    public byte[] prepareResponse200OK() {
        String resp = "HTTP/1.0 200 OK\r\n"
                + "Content-Length: 0\r\n"
                + "Content-Type: text/html\r\n"
                + "\r\n";
        
        byte[] bresp = null;
        
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // fire and bresp is returned filled.
            bresp = resp.getBytes("UTF-8");
        } 
        catch (UnsupportedEncodingException e) {}
        return bresp;
    }
    
    public byte[] prepareResponse400BadRequest() {
        String resp = "HTTP/1.0 400 Bad Request\r\n"
                + "Content-Length: 0\r\n"
                + "Content-Type: text/html\r\n"
                + "\r\n";
        
        byte[] bresp = null;
        
        try {
            bresp = resp.getBytes("UTF-8");
        } 
        catch (UnsupportedEncodingException e) {}
        return bresp;
    }
    
    public byte[] prepareResponse500ServerError() {
        String resp = "HTTP/1.0 500 Server Error\r\n"
                + "Content-Length: 0\r\n"
                + "Content-Type: text/html\r\n"
                + "\r\n";
        
        byte[] bresp = null;
        
        try {
            bresp = resp.getBytes("UTF-8");
        } 
        catch (UnsupportedEncodingException e) {}
        return bresp;
    }
    
    /**
     * Returns the IMEIs listed in the body, or null if parsing fails at any point. An empty
     * "objects" array gives an empty list and still leads to 200.
     */
    private List<Long> parseStatus(String strJson) {
        List<Long> listRes = new LinkedList<>();
        
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            Map<String, Object> mapJson = objectMapper.readValue(strJson, HashMap.class);
                
            // A missing "objects" key yields null here, and the stream call below throws into the
            // catch.
            List<String> listObjects = (List<String>) mapJson.get("objects");
            
            // Entries must be JSON strings of digits. A number entry fails the String cast, and a
            // non-numeric string fails the Long parse.
            listObjects.stream().map(sImei -> new Long(sImei)).forEachOrdered(imei -> listRes.add(imei));
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpProcessor.parseStatus() :\n cid = " + idpConnector.getId() + "\n ex = " + ex);
            // Null tells processRead to answer 400 instead of updating the connector.
            return null;
        } 
        
        return listRes;
    }
}
