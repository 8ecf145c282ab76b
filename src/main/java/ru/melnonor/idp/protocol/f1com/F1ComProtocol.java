package ru.melnonor.idp.protocol.f1com;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import ru.melnonor.idp.protocol.contact5.AcidEncoder;

/**
 * Builds F1COM text frames. IN_ACK_TYPE and OUT_ALARM_ACK_TYPE share 0x11, and the two
 * transparent-message types share 0x03, so only the direction tells them apart.
 */
public class F1ComProtocol {

    public static final int MINIMUM_PACKET_LENGTH = 10;//размер минимального пакета
    public static final byte IN_ACK_TYPE = 0x11;//ack
    public static final byte IN_POLLING_TYPE = 0x12;//polling
    public static final byte IN_TRANSPARENT_MESSAGE_TYPE = 0x03;//прозрачные данные
    public static final byte IN_CONNECTION_CONFIRM_TYPE = 0x05;//подтверждение установки соединения
    public static final byte IN_CONNECTION_REFUSE_TYPE = 0x06;//отказ в подтверждении соединения
    public static final byte IN_DISCONNECT_TYPE = 0x08;//разрыв соединения
    public static final byte IN_INCOMING_TYPE = 0x09;//входящий звонок
    public static final byte IN_VOICE_CALL_TYPE = 0x1B;//голосовой звонок
    public static final byte OUT_ALARM_TYPE = 0x10;//тревожное сообщение
    public static final byte OUT_POLLING_ACK_TYPE = 0x13;//подтверждение проверки связи
    public static final byte OUT_SITE_CREATION_TYPE = 0x01; // команда создания объекта
    public static final byte OUT_SITE_DELETE_TYPE = 0x02; // команда удаления объекта
    public static final byte OUT_TRANSPARENT_MESSAGE_TYPE = 0x03; // передача прозрачных данных IDU->ITS
    public static final byte OUT_DISTANT_CONNECTION_TYPE = 0x04; // запрос удаленного соединения
    public static final byte OUT_DISCONNECT_TYPE = 0x07; // запрос на разрыв БС-соединения
    public static final byte OUT_ALARM_ACK_TYPE = 0x11; // подтверждение тревоги IDU->ITS
    public static final byte OUT_REMOTE_CONTROL_TYPE = 0x14; // дистанционное управление
    public static final byte OUT_ISDN_TYPE = 0x29; // передача прозрачных данных IDU->ITS через ISDN
    public static final byte OUT_DTMF_TYPE = 0x16; // передача тональных сигналов IDU->ITS
    public static final byte OUT_FREQUENCY_ISDN_TYPE = 0x19; // передача частотных сигналов IDU->ITS через ISDN
    public static final byte OUT_ISDN_VOICE_CALL_TYPE = 0x1A; // запрос голоса на ISDN
    public static final byte OUT_ISDN_END_VOICE_CALL_TYPE = 0x1C; // запрос конца разговора при наличии голоса
    public static final byte OUT_PLAYING_MP3_TYPE = 0x1E; // проигрировать mp3 файл
    public static final byte OUT_PLAYING_ISDN_TYPE = 0x1F; // проигрировать файл записанный TPU

    public static Serializable POLLING_MES = "00000000 \u001310QQQHHMMSS49"; // пинг f1com
    public static final int OFFSET_LENGTH = 10;//начинается с нулевого уровня, 10 это первый байт с длиной сообщения
    public static final int OFFSET_TYPE = 9;//первый байт с типом сообщения
    public static final int OFFSET_ACK = 11; //первый байт в подтверждении

    public static final byte VALUE_ACK = 0x31;
    public static final byte VALUE_NACK = 0x30;

    private static final SimpleDateFormat df = new SimpleDateFormat("HHmmss");

    //перевести зону в строку из 3 цифр
    private static String getZone(int zona) {
        return String.format("%03d", zona);
    }
    //перевести код объекта в строку: 4 байта в hex HHHHHHHH
    private static String getSiteIdentification(long objCode) {
        // Upper-case hex, at least 8 digits. Example: 255 gives "000000FF". Values above
        // 0xFFFFFFFF give more digits, and negative ones give 16.
        return String.format("%08X", objCode);
    }
    //код пакета QQQ
    private static String getQQQ(int qqq) {
        return String.format("%03d", qqq);
    }

    /**
     * Starts from the alarm flag. Codes below 1000 are widened by AcidEncoder.extend first. Below
     * 9000 the last digit then decides: 3 means restore and 1 means alarm; any other digit keeps
     * the flag. 9663 and 9653 always give restore. Example: 1303 gives '2' even when alarm is
     * true.
     */
    private static char getEventType(int idMes, boolean alarm) {

        char res;
        if (alarm) {
            res = 0x31; // код символа 1 тревога
        } else {
            res = 0x32; // код символа 2 восстановление
        }

        if (idMes < 1000) {
            idMes = AcidEncoder.extend(idMes, alarm);
        }

        if (idMes < 9000) {
            int mod = idMes % 10;
            if (mod == 3) {
                res = 0x32;  // код символа 2 восстановление
            } else if (mod == 1) {
                res = 0x31; // код символа 1 тревога
            }
        } else {
            if (9663 == idMes || 9653 == idMes) {
                res = 0x32;
            }
        }
        return res;
    }
    // код события из 6 цифр
    private static String getEventCode(int idMes) {

        int code = idMes;

        // These three codes drop their last digit. Example: 9663 gives "000966", while 1303 gives
        // "001303".
        if (9000 == idMes || 9663 == idMes || 9653 == idMes) {
            code = idMes / 10; // и обрезать 0
        }
        return String.format("%06d", code);
    }

    public static Serializable getStringEvent(F1ComEventRec event, int sdaTeg, String channelType) { // по умолчанию без типа канала передаём I
        String header;
        String data;
        String zona;

        int idMes = event.getIdMes();
        // Keyboard and user codes report the number as #USER=; every other code reports it as
        // #ZONE=.
        if (idMes == 121
                || idMes == 313
                || (idMes >= 400 && idMes <= 415)
                || (idMes >= 421 && idMes <= 422)
                || (idMes >= 424 && idMes <= 425)
                || (idMes >= 429 && idMes <= 431)
                || (idMes >= 441 && idMes <= 459)
                || (idMes >= 462 && idMes <= 465)
                || idMes == 466) { // коды клавиатур и пользователей
            zona = "#USER=" + getZone(event.getZona());
        } else { // коды зон
            zona = "#ZONE=" + getZone(event.getZona());
        }
        // A null channelType falls back to 'I'.
        if(null == channelType) {
            header = getSiteIdentification(event.getIdObj()) + "I" + ((char) 0x10);
        } else {
            header = getSiteIdentification(event.getIdObj()) + channelType + ((char) 0x10); // предпоследний символ тип канала
        }
        String time;
        synchronized (df) {
            time = df.format(event.getSdate());
        }
        data = getQQQ(event.getQQQ()) + time + getEventType(event.getIdMes(), event.isAlarm()) +
                getEventCode(event.getIdMes()) + "0" + "#SDA=" + Integer.toString(sdaTeg) +
                "#PROT=CONTACT_ID#PARTITION=" +
                String.format("%02d", event.getRazdel()) + zona;

        // The length char counts only data, not the header.
        byte len = (byte) data.length();
        // Incremented after the frame is built, so this frame carries the current number and the
        // next call uses the following one. This changes the caller's event.
        event.incQQQ();

        return header + ((char) len) + data;
    }
}
