/*
 * Holds the constants and static helpers of a binary packet protocol: frame field sizes, node
 * addresses, function codes for versions 1 and 2, error codes, command numbers, history parameter
 * keys and sensor kinds. The helpers compute a 16-bit CRC over a byte range and transpose
 * column-stored record blocks back into consecutive records. They also build the 7- or 14-byte
 * date-time payload used for clock sync, guess a device type from a firmware string, and classify
 * addresses and function codes. There is no instance state; every member is static, and the
 * helpers share nothing between calls.
 */
package ru.melnonor.bin2.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

public class Protocol {
//    !!! Attention: when use in Java code net packet structures use little-endian byte order !!!

    public final static int MAX_PACKET_LEN = 0x4000;  //16Kб    64 блок по 256 байт(страница фласка)

    /**
     * Three bytes of 0x80 open a packet; as Java bytes each is -128, so compare against this array
     * rather than against an int 0x80.
     */
    public final static byte[] PREAMBLE = new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80};
    public final static int VER_LEN = 1;
    public final static int PACKET_LEN = 2;
    public final static int CRC_LEN = 2;
    public final static int ADDR_LEN = 2;
    /**
     * Sums to 3 + 1 + 2 + 2 = 8 bytes before the payload.
     */
    public final static int PACKET_HEADER_LEN = PREAMBLE.length + VER_LEN + ADDR_LEN + PACKET_LEN;
    /**
     * The tail is only the 2-byte CRC, so a frame is payload length plus 8 + 2 = 10 bytes of
     * overhead.
     */
    public final static int PACKET_TAIL_LEN = CRC_LEN;

    public final static int V3_PACKET_HEADER_LEN = 6;

    public final static int V2_PACKET_INFO_LEN = 17;
    public static final int V2_READ_PACKET_INFO_LEN = 17;

    /**
     * The byte casts make these values negative in Java: 0xFD is -3, 0xFE is -2 and 0xFF is -1. A
     * byte read from a buffer compares equal to them without masking, but an unsigned int such as
     * 253 does not.
     */
    public static final byte SERVER_ADDRESS = (byte) 0xFD;
    public static final byte SHELL_ADDRESS = (byte) 0xFE;
    public static final byte DEVICE_ADDRESS = (byte) 0xFF;

    /**
     * As signed bytes this range is -16..-7. It is still contiguous and ordered, which
     * isShellAddress relies on.
     */
    public static final byte MIN_SHELL_ADDRESS = (byte) 0xF0;
    public static final byte MAX_SHELL_ADDRESS = (byte) 0xF9;

    public static final byte VERSION_1 = 1;
    public static final byte VERSION_2 = 2;

    //function types for version 1
    public static final byte V1_FUNC_READ = 0x01;
    public static final byte V1_FUNC_READ_ACK = 0x02;
    public static final byte V1_FUNC_STORE = 0x03;
    public static final byte V1_FUNC_STORE_ACK = 0x04;
    /**
     * Equals -128 as a Java byte.
     */
    public static final byte V1_FUNC_ERROR = (byte) 0x80;

    //function types for version 2
    public static final byte V2_FUNC_READ = 0x01;
    public static final byte V2_FUNC_READ_ACK = (byte) 0x02;
    /**
     * Each NACK code is its ACK code with the high bit set: 0x02 | 0x80 = 0x82, 0x04 gives 0x84,
     * and 0x06 gives 0x86. As Java bytes these are -126, -124 and -122.
     */
    public static final byte V2_FUNC_READ_NACK = (byte) 0x82;
    public static final byte V2_FUNC_STORE = 0x03;
    public static final byte V2_FUNC_STORE_ACK = (byte) 0x04;
    public static final byte V2_FUNC_STORE_NACK = (byte) 0x84;
    public static final byte V2_FUNC_COMP_STORE = 0x05;
    public static final byte V2_FUNC_COMP_STORE_ACK = 0x06;
    public static final byte V2_FUNC_STORE_BROADCAST = 0x07;
    public static final byte V2_FUNC_STORE_WITHOUT_ACK = 0x09;
    public static final byte V2_FUNC_COMP_STORE_NACK = (byte) 0x86;
    public static final byte V2_FUNC_STORE_WITH_ACK_NEW = 0x0B;
    public static final byte V2_FUNC_STORE_ACK_NEW = 0x0C;
    public static final byte V2_FUNC_STORE_WITHOUT_ACK_NEW = 0x0D;

    public static final byte BIN_ERROR_CODE_UNKNOWN = 0;
    public static final byte BIN_ERROR_CODE_CMD_NOT_EXIST = 1;    //такой команды нет в системе
    public static final byte BIN_ERROR_CODE_STRUCT_NOT_EXIST = 2;    //такие структуры данных нет в системе
    public static final byte BIN_ERROR_CODE_PARAMS_COUNT = 3;    //неверное количество структур данных
    public static final byte BIN_ERROR_CODE_WRONG_TYPE = 4;    //некорректный тип данных в структуре
    public static final byte BIN_ERROR_CODE_REZERV = 5;    //попытка записи неизменяемой переменной
    public static final byte BIN_ERROR_CODE_READ_ONLY = 6;    //попытка записи в переменную только для чтения
    public static final byte BIN_ERROR_CODE_MEMORY = 7;    //ошибка записи во Flash
    public static final byte BIN_ERROR_CODE_CRC = 8;    //Ошибка CRC


    //commands
    public static final short ALL_STRUCTURES = 0;
    /**
     * Shares the value 0 with ALL_STRUCTURES, so a switch over command numbers cannot hold
     * separate cases for the two.
     */
    public static final short C_UNKNOWN_CMD = 0;

    //not BIN1 critical
    public static final short C_GET_PHONE_OVER_SMS = 14;

    // LBS Mark
    public static final short C_GET_LBS = 17;
    public static final short C_SEND_LBS = 18;

    // part mode
    public static final short C_PART_LOCK = 95;

    //other
    public static final short C_DATE_TIME = 70;
    public static final short C_PARTITION = 100;
    public static final short C_PART_FUNCT = 103;
    public static final short C_PART_STATE_ALL = 105;
    public static final short C_VER_INFO = 120;
    public static final short C_VER_INFO1 = 121;
    public static final short C_GSM_SIG_LEV = 122;
    public static final short C_HISTORY_SELECT_PAR = 175;
    public static final short C_HISTORY_SIZE_PAR = 179;
    public static final short C_PING = 530;
    public static final short C_CH_COM_LINK = 604;
    public static final short C_CH_COM_UPDATE = 615;
//    K5-G
    public final static short C_VR_INPUT_TYPE = 702; //структура каналов входов
    public final static short C_VR_INPUT_DIGITAL = 703; //данные цифровых входов
    public final static short C_VR_INPUT_ANALOG = 704; //данные аналоговых входов
    public final static short C_VR_INPUT_FREQ = 705; //данные частотных входов
    public final static short C_VR_INPUT_PULSE = 706; //данные импульсных входов

    public final static short C_VR_OUT = 720; //управление выходами, 0-регулировка, 1-ключ
    public final static short C_VR_OUT_MANUAL_CONTROL = 721; //ручное управление состоянием выходов
    public final static short C_VR_OUT_STATE = 722; //запрос состояния выходов

    public static final short C_LOGIN_SERVER = 1450;
    public static final short C_GET_HISTORY_SERVER = 1451;
    public static final short C_SEND_HISTORY_SERVER = 1452;
    public static final short C_SEND_RUBBER_HISTORY_SERVER = 1454;
    public static final short C_SEND_SECURITY_TOKEN = 1455;
    public static final short C_SEND_MFLAGS = 1456;
    public static final short C_GET_DATE_TIME_SERVER = 1457;
    public static final short C_TRACKING_MODE = 1458;
    public static final short C_TM_KEY_TO_SERVER = 1461;

    public static final short C_STT_ID = 2000;
    public static final short C_STT_PARTITIONS = 2003;
    public static final short C_STT_ZONES = 2004;

    //Таблица CAN интерфейса
    public static final short C_CAN_CAR_ID = 3000;

    public static final short C_GPRS_ENCRYPTION = 3790;

    public static final short C_K5_G_SRV_PORT = 3505;

    // енергонезалежні змінні датчика геороз К5
    public final static short C_GEO_OUT_ATTR = 5000; //геророз К5 установки реле
    public final static short C_GEO_OUT_NAME = 5001; //геророз К5 имена выходов
    public final static short C_GEO_OUT_GET = 5002;
    public final static short C_GEO_OUT_SET = 5003;

    // Таблица значенй датчика геороз К5
    public final static short C_GEO_TEMPERATURE_GET = 5010; //геороз К5 темперетура
    public final static short C_GEO_ELMETER_CNT_GET = 5020; //геороз К5 електрический счетчик воды


    //не BIN1 критичные
    public static final short C_MG_CONNECTION_TYPE = 10104;
    public static final short C_MG_SIM_IMSI = 10108;
    public static final short C_MG_MOBILE_SIG_LEVEL = 10110;
    public static final short C_MG_SIM_ACTIVE = 10112;
    public static final short C_MG_GET_NET = 10701;
    public static final short C_MG_ESP_INFO_CLIENT = 10722;

    public static final short C_MG_CH_COM_BIN3_CRYPT_KEY = 10301;

    // K5 OutputModule no boot
    public static final short C_ESP_INFO = (short) -111;
    /**
     * Commands in this group are negative shorts; written little-endian, -46 goes out as 0xD2 0xFF
     * and -9 as 0xF7 0xFF.
     */
    public static final short C_SET_ADDR_RS485 = (short) -46;
    public static final short C_BOOT_CRC32 = (short) -9;
    public static final short C_BOOT_WRITE = (short) -8;
    public static final short C_BOOT_SER = (short) -6;
    public static final short C_GET_NET = (short) -35;
    public static final short C_REBOOT = (short) -15;


    //stt_id structures
    public static final int STT_ID_VERSION = 1;
    public static final int STT_ID_IMEI = 2;
    public static final int STT_ID_MAC = 3;
    public final static int STT_ID_IP = 4;
    public final static int STT_ID_MASTER_CODE = 5;

    //C_VR_INPUT_DIGITAL wrapped record size
    public static final int CONTACT_HISTORY_REC_SIZE = 18;

    //Variable and parameter hash codes
    //virtual history parameters
    public static final int VH_REC_TYPE = 2;
    public static final int VH_REC_SEQ = 4;
    public static final int VH_LAT = 5;
    public static final int VH_LON = 6;
    public static final int VH_DATE = 7;
    public static final int VH_TIME = 8;
    public static final int VH_SPEED = 9;
    public static final int VH_SATELLITES = 10;
    public static final int VH_ALTITUDE = 11;
    public static final int VH_COURSE = 12;
    public static final int VH_HDOP = 13;
    public static final int VH_VDOP = 14;
    public static final int VH_POWER = 15;
    public static final int VH_BAT = 16;
    public static final int VH_RS485_1 = 17;
    public static final int VH_RS485_2 = 19;
    public static final int VH_RS485_3 = 21;
    public static final int VH_RS485_4 = 23;
    public static final int VH_FREQUENCY_1 = 29;
    public static final int VH_FREQUENCY_2 = 30;
    public static final int VH_ANALOG_1 = 31;
    public static final int VH_ANALOG_2 = 32;
    public static final int VH_PDOP = 55;

    public static final int VH_CAN_FUEL_L = 103;
    public static final int VH_CAN_FUEL_P = 104;
    public static final int VH_CAN_FUEL = 105;
    public static final int VH_TEMP_AF = 106;
    public static final int VH_RPM = 107;
    public static final int VH_IFC = 108;
    public static final int VH_HOURS = 109;
    public static final int VH_MILEAGE = 110;
    public static final int VH_UP_SERVICE = 111;
    public static final int VH_DOOR_FL = 112;
    public static final int VH_DOOR_FR = 113;
    public static final int VH_DOOR_BR = 114;
    public static final int VH_DOOR_BL = 115;
    public static final int VH_HOOD = 116;
    public static final int VH_TRUNK = 117;
    public static final int VH_GUARD = 118;
    public static final int VH_ALARM = 119;
    public static final int VH_AT_D = 120;
    public static final int VH_AT_R = 121;
    public static final int VH_AT_N = 122;
    public static final int VH_AT_P = 123;
    public static final int VH_BRAKE = 124;
    public static final int VH_BRAKE_P = 125;
    public static final int VH_CAR_MOVE = 126;
    public static final int VH_MODE_W = 127;

    public static final int VH_ING_KEY = 128;
    public static final int VH_ACCESSORY = 129;
    public static final int VH_CAN_IGNITION = 130;
    public static final int VH_ENGINE_ST = 131;
    public static final int VH_LIGHTS_M = 132;
    public static final int VH_DIPPED = 133;
    public static final int VH_BEAM = 134;
    public static final int VH_SEAT_BELT = 135;

    public static final int VH_MOVEMENT_SENSOR = 185;

    public static final int VH_PANIC_BUTTON = 193;
    public static final int VH_MOVEMENT = 194;
    public static final int VH_LOW_INT_POWER = 195;
    public static final int VH_ENGINE = 208;
    public static final int VH_LOW_EXT_POWER = 209;
    public static final int VH_MAIN_POWER = 210;
    public static final int VH_IGNITION = 211;
    public static final int VH_DIN1 = 224;
    public static final int VH_DIN2 = 225;
    public static final int VH_DIN3 = 226;
    public static final int VH_DIN4 = 227;
    public static final int VH_DIN5 = 228;
    public static final int VH_DIN6 = 229;
    public static final int VH_DIN7 = 230;
    public static final int VH_DIN8 = 231;
    public static final int VH_DOUT1 = 240;
    public static final int VH_DOUT2 = 241;

    public static final int VH_INDEX_IN_PACKET = 1000;
    public static final int VH_ACTUAL_POINT = 1001;
    public static final int VH_LAST_RID = 1002;
    public static final int VH_LAT_LON_NOT_CHECK_SIGN_BIT = 1003;

    //gps history types
    public static final byte REC_TYPE_TIME = 0x01;
    public static final byte REC_TYPE_MOTION = 0x02;
    public static final byte REC_TYPE_EVENT = 0x03;

    //Sensor types
    public static final int SENSOR_NONE = 0;
    public static final int SENSOR_DIGITAL = 1;
    public static final int SENSOR_ANALOG = 2;
    public static final int SENSOR_FREQUENCY = 3;
    public static final int SENSOR_PULSE = 4;

    //Digital sensors
    public static final int S_DIGITAL_DEVICE = 0;
    public static final int S_DIGITAL_IGNITION = 1;
    public static final int S_DIGITAL_ALARM_BUTTON = 2;

    //Analog sensors
    public static final int S_ANALOG_FUEL_LEVEL = 0;

    //Frequency sensors
    public static final int S_FREQUENCY_FUEL_LEVEL = 0;

    //Impulse sensors
    public static final int S_PULSE_FUEL_CONSUME = 0;



    public static final int BOOT_SER_BLOCK_SIZE = 128;
    public static final int BOOT_SER_BLOCK_COUNT = 1;

    /**
     * Arrays.asList gives a fixed-size list of boxed Short values, so add or remove throws.
     * contains only matches a Short argument; a command passed as an int boxes to Integer and is
     * never found.
     */
    public static final List<Short> UNAUTHORIZED_COMMANDS = Arrays.asList(C_GET_DATE_TIME_SERVER, C_PING);

    public static final long INVALID_IMEI = 357713009999993L;


    /**
     * Folds one byte into a running CRC by XOR-ing it into the low bits and then shifting right
     * eight times, XOR-ing 0xA001 (the bit-reversed form of polynomial 0x8005) whenever the bit
     * shifted out is 1. newByte must be 0..255 and crc must fit 16 bits; a sign-extended negative
     * byte would make crc negative, and the arithmetic shift would keep the high bits set.
     * Example: crc 0xFFFF with byte 0x01 becomes 0xFFFE, and the eight steps pass through 0x7FFF,
     * 0x9FFE, and so on to 0x807E.
     */
    public static int updateCRC(int crc, int newByte) {

        crc ^= newByte;


        for (int i = 0; i < 8; i++) {
            if ((crc & 0x0001) > 0) {
                crc = (crc >> 1) ^ 0xA001;

            } else {
                crc = (crc >> 1);
            }
        }

        return crc;
    }
    /**
     * Starts from 0xFFFF, feeds bytes[0..size-1] in order and applies no final XOR. size 0 returns
     * 0xFFFF, and a size above bytes.length throws ArrayIndexOutOfBoundsException. The result
     * always fits in 16 bits.
     */
    public static int calcCRC (byte[] bytes, int size) {
        int crc = 0xFFFF;

        for (int i=0; i < size; i++) {
            // Without the 0xFF mask a byte such as 0x80 would arrive as -128 and corrupt the upper
            // bits of the CRC.
            int b = bytes[i] & 0x00FF;
            crc = updateCRC(crc, b);
        }

        return crc;
    }

    public static int calcCRC (byte[] bytes) {
        return calcCRC(bytes, bytes.length);
    }

    /**
     * Performs the same transposition as the three-argument overload with the record size fixed at
     * 18, the value of CONTACT_HISTORY_REC_SIZE. It reads the whole backing array from index 0 and
     * ignores position and limit, so a read-only or non-array buffer throws. It needs at least
     * structureCount * 18 bytes or it throws ArrayIndexOutOfBoundsException. The output has the
     * input's length, and bytes past structureCount * 18 stay zero.
     */
    public static ByteBuffer rotate(ByteBuffer decoded, short structureCount) {
        byte[] src = decoded.array();
        byte[] dst = new byte[src.length];

        int counter = 0;
        for (int c = 0; c < 18; c++) {
            for (int r = 0; r < structureCount; r++) {
                // The source holds byte c of every record before byte c + 1. With 2 records,
                // src[0] goes to dst[0], src[1] to dst[18], src[2] to dst[1] and src[3] to
                // dst[19].
                int pos = r * 18 + c;
                dst[pos] = src[counter];
                counter++;
            }
        }
        ByteBuffer result = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
        return result;
    }
    /**
     * Transposes {@code decoded}, stored column by column, into {@code structureCount}
     * consecutive records of {@code recSize} bytes each.
     */
    public static ByteBuffer rotate(ByteBuffer decoded, short structureCount, int recSize) {
        // Uses the entire backing array from index 0 regardless of position, limit or slice
        // offset. A buffer with fewer than structureCount * recSize bytes throws, and a
        // structureCount of 0 or less returns an all-zero array of the same length.
        byte[] src = decoded.array();
        byte[] dst = new byte[src.length];

        int counter = 0;
        for (int c = 0; c < recSize; c++) {
            for (int r = 0; r < structureCount; r++) {
                // With recSize 3 and 2 records, a source a0 b0 a1 b1 a2 b2 is written as a0 a1 a2
                // b0 b1 b2: counter 1 (c = 0, r = 1) lands at index 3, and counter 2 (c = 1, r =
                // 0) at index 1.
                int pos = r * recSize + c;
                dst[pos] = src[counter];
                counter++;
            }
        }
        // The result wraps a new array at position 0 and is set little-endian, so multi-byte
        // fields inside each record read correctly with getShort or getInt.
        ByteBuffer result = ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
        return result;
    }
    /**
     * y counts years from 2000 and m is 1-based. The deprecated constructor expects years from
     * 1900 and 0-based months, hence y + 100 and m - 1; for example, y = 7 and m = 1 become 107
     * and 0. The fields are interpreted in the JVM default time zone.
     */
    @SuppressWarnings("deprecation")
    public static Date makeDate(int y, int m, int d, int hh, int mm, int ss) {
        return new Date(y + 100, m - 1, d, hh, mm, ss);
    }

    /**
     * Marks the device as mobile when the firmware string contains "V-" or "REV 07". It passes the
     * text before the first dot as the first DeviceType argument and false as the third. A string
     * without a dot is passed whole, a leading dot yields an empty prefix, and a null firmware
     * throws NullPointerException.
     */
    public static DeviceType guessDeviceTypeByFirmware(String firmware) {
        boolean mobile = firmware.contains("V-");
        if (!mobile) {
            mobile = firmware.contains("REV 07");    //Захардкодил.
        }
        return new DeviceType(firmware.split("\\.")[0], mobile, false);

    }



    /**
     * Writes exactly 7 bytes at the current position: day, 1-based month, year minus 2000, hour of
     * day (0..23), minute, second and weekday. data must have 7 bytes left or put throws
     * BufferOverflowException. The year offset fits one unsigned byte only for offsets 0..255.
     */
    private static void putTimeToBuffer(Calendar dd, ByteBuffer data) {
        data.put((byte) dd.get(Calendar.DAY_OF_MONTH));
        data.put((byte) (dd.get(Calendar.MONTH) + 1));
        data.put((byte) (dd.get(Calendar.YEAR) - 2000));
        data.put((byte) dd.get(Calendar.HOUR_OF_DAY));
        data.put((byte) dd.get(Calendar.MINUTE));
        data.put((byte) dd.get(Calendar.SECOND));

        // Calendar numbers Sunday 1 through Saturday 7. Subtracting 1 gives Monday 1 through
        // Saturday 6 and Sunday 0, and Sunday is then moved to 7, so the week runs Monday 1 to
        // Sunday 7.
        int dow = dd.get(Calendar.DAY_OF_WEEK) - 1;
        if (0 == dow) dow = 7;
        data.put((byte) dow);
    }

    /**
     * Uses the JVM default time zone for the first block.
     */
    public static ByteBuffer formatDateTimeForSync(int structs) {
        return formatDateTimeForSync(structs, TimeZone.getDefault());
    }
    /**
     * structs equal to 1 gets the 7-byte form. Any other value, including 0 or a negative one,
     * allocates 14 bytes, but the second block is written only when structs > 1, so 0 leaves bytes
     * 7..13 as zeros. The buffer comes back unflipped with its position at 7 or 14, so the caller
     * must flip or rewind it before reading. Only single bytes are put, so byte order does not
     * matter.
     */
    public static ByteBuffer formatDateTimeForSync(int structs, TimeZone syncTz) {
        ByteBuffer data = null;
        if (1 == structs) {
            //Книжный формат
            data = ByteBuffer.allocate(7);
        } else {
            //структура из двух датываремени SYSTEM_TIME_LAST и TIME_OF_THE_SESSION
            data = ByteBuffer.allocate(14);
        }

        //В любом случае время заносим в syncTz, а без него - местное
        Date d = new Date();
        Calendar dd = Calendar.getInstance(Optional.ofNullable(syncTz).orElse(TimeZone.getDefault()));
        dd.setTime(d);

        putTimeToBuffer(dd, data);

        if (structs > 1) {
            //Кладем во вторую структуру ВРЕМЯ В UTC
            dd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Reusing d rather than taking a new Date keeps both blocks on the same instant, so
            // they differ only by the zone offset.
            dd.setTime(d);

            putTimeToBuffer(dd, data);
        }

        return data;
    }

    /**
     * Matches 0xFE or 0xF0..0xF9, while the server address 0xFD and the device address 0xFF return
     * false. The signed comparison works because both bounds are negative (-16 and -7): 0xF5 is
     * -11 and passes, while 0x05 is 5 and fails.
     */
    public static boolean isShellAddress(byte address) {
        return (address == Protocol.SHELL_ADDRESS)
                || (address >= Protocol.MIN_SHELL_ADDRESS
                && address <= Protocol.MAX_SHELL_ADDRESS);
    }

    /**
     * Accepts only the ten V2 codes listed, each compared after sign extension. f must be a byte
     * widened to int, so the 0x82 code has to arrive as -126; passing 130 from an unsigned read
     * returns false. Codes 0x09 and 0x0B..0x0D are not listed and also return false.
     */
    public static boolean isKnownFunction(int f) {
        return (V2_FUNC_READ == f) || (V2_FUNC_READ_ACK == f) || (V2_FUNC_READ_NACK == f)
                || (V2_FUNC_STORE == f) || (V2_FUNC_STORE_ACK == f) || (V2_FUNC_STORE_NACK == f)
                || (V2_FUNC_COMP_STORE == f) || (V2_FUNC_COMP_STORE_ACK == f) || (V2_FUNC_STORE_BROADCAST == f)
                || (V2_FUNC_COMP_STORE_NACK == f);
    }
}
