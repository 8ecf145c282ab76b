/*
 * Builds and reads the JSON text exchanged with devices. Constants name the JSON keys, getImei
 * turns an incoming imei field into a Long, and the four compose methods each build a single JSON
 * object with javax.json that ends with an md5 member set to 0. Each method then cuts the
 * serialized text just before the md5 key and appends that key with, as a quoted string, the value
 * RitmDigestCodec.digest returns for everything before it. Because that value is computed from the
 * exact text, the order in which members are added changes what is passed to the digest.
 */
package ru.melnonor.idp.connector.json.protocol;

import java.util.Map;

import javax.json.Json;

import ru.melnonor.idp.commands.IDPAddVideoQueueCommand;

public class RitmJsonProtocolCodec {

    public static final String DEFAULT_STAT_VERSION = "K-J1.001.001.001"; 
    public static final String DEFAULT_MOBILE_VERSION = "V-J1.001.001.001"; 

    public static final String KEY_MASTER_IMEI = "masterImei"; 
    public static final String KEY_MD5 = "md5"; 
    public static final String KEY_RECEIVE_CORRECT_MESSAGES = "receive_correct_messages"; 

    public static final String KEY_ZONE = "zone"; 
    public static final String KEY_AREA = "area"; 
    public static final String KEY_EVENT_CODE = "event_code"; 
    public static final String KEY_EVENT_TYPE = "event_type"; 
    public static final String KEY_RID = "rid"; 
    public static final String KEY_OBJECT_NUMBER = "object_number"; 
    public static final String KEY_CONTACT_ID = "contact_id"; 
    public static final String KEY_IMEI = "imei"; 
    public static final String KEY_RS = "rs"; 
    public static final String KEY_MAIN_IMEI = "main_imei"; 
    public static final String KEY_MAIN_CID = "main_cid_object"; 
    public static final String KEY_CID = "cid_object"; 
    public static final String KEY_TRANSMISSION_CHANNEL = "transmission_channel"; 
    public static final String KEY_RS_IMEI = "rs_imei"; 
    public static final String KEY_DATE_AND_TIME = "date_and_time"; 
    public static final String KEY_ENERGY = "energy";
    public static final String KEY_DATE_AND_TIME_METER = "date_and_time_meter";

    public static final String KEY_HISTORY_RECORDS = "history_records"; 

    public static final String KEY_GPS = "gps"; 

    public static final String KEY_SATELLITES = "satellites"; 
    public static final String KEY_VDOP = "vdop"; 
    public static final String KEY_HDOP = "hdop"; 
    public static final String KEY_PDOP = "pdop"; 
    public static final String KEY_COURSE = "angle"; 
    public static final String KEY_SPEED = "speed"; 
    public static final String KEY_ALT = "altitude"; 
    public static final String KEY_LON = "longitude"; 
    public static final String KEY_LAT = "latitude"; 
    public static final String KEY_POINT_ID = "point_id"; 

    public static final String KEY_IQFREEZE = "iqfreeze";

    /**
     * The builders below write their keys as literals rather than through these constants, so
     * changing a constant here does not change what they send.
     */
    public static final String KEY_SID = "sid"; 
    public static final String KEY_RESULTS = "results"; 
    public static final String KEY_SN = "sn"; 
    public static final String KEY_RESULT = "result"; 

    public static final String KEY_PARAMS = "params";
    public static final String KEY_COMMANDS = "commands";
    public static final String KEY_COMMAND = "command";

    public static final String KEY_VERSION = "version"; 
    public static final String KEY_LOGIN = "login"; 

    public static final String KEY_PARTITIONS_ARRAY = "partition_array"; 
    public static final String KEY_PARTITION_ID = "partition_id"; 
    public static final String KEY_PARTITION_STATE = "partition_state"; 

    public static final String KEY_VIDEO_QUEUE_UUID = "uuid"; 
    public static final String KEY_VIDEO_QUEUE_BEGIN = "begin"; 
    public static final String KEY_VIDEO_QUEUE_END = "end"; 
    public static final String KEY_VIDEO_QUEUE_ARCH_SERVER = "archive_server"; 
    public static final String KEY_VIDEO_QUEUE_AUTH = "authorization"; 
    public static final String KEY_VIDEO_QUEUE_ATTEMPTS = "number_of_attempts"; 

    // Reads an IMEI given as a number, decimal string or hex string and truncates it to 16 (or 15) digits
    public static Long getImei(Map<String, Object> inputMap,String key)throws NumberFormatException{

        Object imeiO = inputMap.get(key);

        // A missing key and a key mapped to null both give null.
        if (imeiO == null) {
            return null;
        }

        Long imei;

        // Integer and Long values are returned as they are, without the digit truncation applied
        // to strings.
        if (imeiO instanceof Integer) {
            imei = ((Integer) imeiO).longValue();
        } else if (imeiO instanceof Long) {
            imei = (Long) imeiO;
        } else {
            try {
                // A string is read as decimal first and as hex only if that fails, so an all-digit
                // string is always taken as decimal; if both parses fail, NumberFormatException
                // reaches the caller.
                imei = Long.parseLong(imeiO.toString());
            } catch (NumberFormatException nfe) {
                imei = Long.parseLong(imeiO.toString(), 16);
            }
            try {
                // Keeps the first 16 decimal digits: "12345678901234567" becomes 1234567890123456.
                // With fewer than 16 characters substring throws and the 15-character branch runs.
                imei = Long.parseLong(imei.toString().substring(0, 16));
            } catch (Exception ignore) {
                // A 15-digit value is kept whole; a shorter one, such as hex "ABC" parsed as 2748,
                // makes this substring throw StringIndexOutOfBoundsException, which is not caught
                // here.
                imei = Long.parseLong(imei.toString().substring(0, 15));
            }
        }

        return imei;

    }
    
    /**
     * Builds a reply holding one result entry for command sn in session sid, closed with the same
     * md5 step as the command builders.
     */
    public static String composeCommadnResult(int sid, int sn, int result, 
            Map<String, Object> params){
       String res = Json.createObjectBuilder().add("sid", sid)
                .add("results", Json.createArrayBuilder().add(
                        Json.createObjectBuilder().add("sn", sn)
                                .add("result", result)
                ))
                .add("md5", 0).build().toString();
        // With sid 1, sn 2 and result 0 the built text is
        // {"sid":1,"results":[{"sn":2,"result":0}],"md5":0}; indexOf finds the first "md5", the
        // kept prefix ends with the quote that opened that key, and the digest of that prefix
        // replaces the placeholder 0.
        int i = res.indexOf("md5");
        res = res.substring(0, i);
        res = res + "md5\":\"" + RitmDigestCodec.digest(res) + "\"}";
        return res;
    }
    
    public static String getPartitionState(int sid, int sn, long imei) { 
        // The imei goes out as a decimal string, not a JSON number, and sn comes before command
        // here while setPartitionState puts command first, so the two differ in the digested text
        // as well as in content.
        String res = Json.createObjectBuilder().add("sid", sid)
                .add("commands", Json.createArrayBuilder().add(
                        Json.createObjectBuilder().add("sn", sn)
                                .add("command", "get_partition_state")
                                .add("params", Json.createObjectBuilder()
                                        .add("imei", String.valueOf(imei))
                                )
                ))
                .add("md5", 0).build().toString();
        int i = res.indexOf("md5");
        res = res.substring(0, i);
        res = res + "md5\":\"" + RitmDigestCodec.digest(res) + "\"}";
        return res;
    }
    
    public static String setPartitionState(int sid, int sn, long imei, int partition, int state) {
        String res = Json.createObjectBuilder().add("sid", sid)
                .add("commands", Json.createArrayBuilder().add(
                        Json.createObjectBuilder().add("command", "set_partition_state")
                                .add("sn", sn)
                                .add("params", Json.createObjectBuilder()
                                        .add("imei", String.valueOf(imei))
                                        .add("partition_id", partition)
                                        .add("partition_state", state)
                                )
                ))
                .add("md5", 0).build().toString();
        int i = res.indexOf("md5");
        res = res.substring(0, i);
        res = res + "md5\":\"" + RitmDigestCodec.digest(res) + "\"}";
        return res;
    }
    
    public static String addVideoQueue(int sid, int sn, IDPAddVideoQueueCommand cmd){
        // Every parameter value comes from cmd, and JsonObjectBuilder.add throws
        // NullPointerException when a String value is null, so each string getter must return
        // non-null. sid is added after commands, so it follows them in the digested text.
        String res = Json.createObjectBuilder()
                .add("commands", Json.createArrayBuilder().add(
                        Json.createObjectBuilder().add("command", "add_video_queue")
                                .add("sn", sn)
                                .add("params", Json.createObjectBuilder()
                                        .add("archive_server", cmd.getArchiveServer())
                                        .add("uuid", cmd.getUuid())
                                        .add("begin", cmd.getBeginStr())
                                        .add("end", cmd.getEndStr())
                                        .add("number_of_attempts", cmd.getNumAttempts())
                                        .add("authorization", cmd.getAuthorization())
                                        )
                ))
                .add("sid", cmd.getSid())
                .add("md5", 0).build().toString();
        int i = res.indexOf("md5");
        res = res.substring(0, i);
        res = res + "md5\":\"" + RitmDigestCodec.digest(res) + "\"}";
        return res;
    }

}
