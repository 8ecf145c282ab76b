/*
 * Converts history records routed from the database into EGTS teledata packets and sends them over
 * one TCP connection, one packet at a time. consumeMessages turns each record into a queued
 * message. Records that yield no packet (contact records and IMEIs rejected by the white list) are
 * queued with a null payload. sendNext drains the queue: it reports null-payload entries delivered
 * at once, writes the first real packet, and then writes nothing more until finishSending clears
 * the in-flight state. onRestore empties the queue, restarts the two 16-bit counters and can push
 * a dispatcher authentication packet to the head of the queue.
 */
package ru.melnonor.idp.protocol.egts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.egts.filters.EgtsMessageFilter;
import ru.melnonor.idp.protocol.egts.filters.EgtsMessageProcessor;
import ru.melnonor.libegts.EgtsPacket;
import ru.melnonor.libegts.auth.EgtsAuthServiceRecord;
import ru.melnonor.libegts.auth.EgtsDispatcherIdentitySubrecord;
import ru.melnonor.libegts.teledata.EgtsExtPosDataSubrecord;
import ru.melnonor.libegts.teledata.EgtsLiquidLevelSensorSubrecord;
import ru.melnonor.libegts.teledata.EgtsPosDataSubrecord;
import ru.melnonor.libegts.teledata.EgtsTeledataServiceRecord;

/**
 * Egts TCP коннектор ЦКДПС
 *
 */
public class IDPTcpEgtsClientConnector extends IDPTcpClientConnector {
       
    /**
     * Logger
     */
    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.egts.IDPTcpEgtsClientConnector");
     // Аналоговые датчики уровня топлива
    private final static int FUEL_RS_485_1_MODULE_ADDRESS = 0x01;       //RS-485 1
    private final static int FUEL_RS_485_2_MODULE_ADDRESS = 0x02;       //RS-485 2
    private final static int FUEL_RS_485_3_MODULE_ADDRESS = 0x03;       //RS-485 3
    private final static int FUEL_RS_485_4_MODULE_ADDRESS = 0x04;       //RS-485 4
    private final static int FUEL_FREQUENCY_1_MODULE_ADDRESS = 0x06;   // Частотные 1
    private final static int FUEL_FREQUENCY_2_MODULE_ADDRESS = 0x07;   // Частотные 2
    private final static int FUEL_ANALOG_1_MODULE_ADDRESS = 0x08;      // Аналоговые 1
    private final static int FUEL_ANALOG_2_MODULE_ADDRESS = 0x09;      // Аналоговые 2 
    /**
     * Sensor numbers restart at 1 for each sensor kind, so only the pair of module address and
     * sensor number, passed together in getEgtsPacket, tells two fuel sensors apart.
     */
    private final static int FUEL_RS_485_1_SENSOR_NUMBER = 1;              //тип 1
    private final static int FUEL_RS_485_2_SENSOR_NUMBER = 2;              //тип 1
    private final static int FUEL_RS_485_3_SENSOR_NUMBER = 3;              //тип 1
    private final static int FUEL_RS_485_4_SENSOR_NUMBER = 4;              //тип 1
    private final static int FUEL_FREQUENCY_1_SENSOR_NUMBER = 1;           //тип 3
    private final static int FUEL_FREQUENCY_2_SENSOR_NUMBER = 2;           //тип 3
    private final static int FUEL_ANALOG_1_SENSOR_NUMBER = 1;              //тип 4
    private final static int FUEL_ANALOG_2_SENSOR_NUMBER = 2;              //тип 4

    /**
     * Upper bound for the packet number and packet identifier counters; a counter that passes it
     * wraps to 0.
     */
    private static final int MAX_UNSIGNED_SHORT = 65535;
    /**
     * Каналы цифровых входов
     */
    private final static List<Integer> VH_DINS = Arrays.asList(224, 
            225,226,227
            ,228,229,230,
            231);
     
    /**
     * Messages waiting to be written, in order; addAndSendPacket pushes to the head and
     * consumeInternal appends to the tail.
     */
    private final Deque<IDPMessage> queue = new ConcurrentLinkedDeque<IDPMessage>();
    /**
     * True from the moment one packet is written until finishSending runs; sendNext writes nothing
     * while it is set.
     */
    private final AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * The message currently in flight, read by finishSending to report delivery and by
     * getCurrentPid.
     */
    private final AtomicReference<IDPMessage> lastMessage = new AtomicReference<IDPMessage>();
    /**
     * Time of the last write, used by finishSending to measure how long the acknowledgement took.
     */
    private Date sendDate = new Date();
    private MessageConsumptionController mcc;
    private final IDPOutboundMessageHandler outHandler;

    /**
     * Dispatcher settings reloaded on each onRestore; only a dispatcherUse of 1 causes an
     * authentication packet to be queued.
     */
    private int dispatcherUse;
    private int dispatcherType = 1;
    private int dispatcherId = 1;
    
    /**
     * Both counters start at 0, so the first values handed out are 1; after a reset to -1 they
     * start at 0.
     */
    private int curPacketNumber;
    private int curPacketIdentifier;
    /**
     * Конструктор
     *
     * @param handler хэндлер обработки сообщений
     * @param id id коннектора
     * @param name имя коннектора
     * @param managedThreadFactory фабрика потоков
     * @param oe исполнитель
     */
    public IDPTcpEgtsClientConnector(IDPMessageHandler handler, int id, String name,
            ManagedThreadFactory managedThreadFactory,
            ScheduledThreadPoolExecutor oe) {
        super(handler, id, name, managedThreadFactory, true, oe);
        // The handler must implement IDPOutboundMessageHandler or construction fails with a
        // ClassCastException; it is kept for white-list reading and checks.
        this.outHandler = (IDPOutboundMessageHandler) handler;
    }

    /**
     * Установка контроллера ack
     *
     * @param mcc контроллер ack
     */
    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) {
        this.mcc = mcc;
    }

    /**
     * Получение контроллера ack
     *
     * @return контроллер ack
     */
    @Override
    public MessageConsumptionController getMessageConsumptionController() {
        return this.mcc;
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // Added in this order, so inbound data passes the EGTS message filter before reaching the
        // processor.
        f.add(new EgtsMessageFilter(this));
        f.add(new EgtsMessageProcessor(this));
    }

    @Override
    public void start() throws IDPConnectorException {
        super.start();
        // The white list is loaded only after the base connector has started, with a null source
        // handed to the outbound handler.
        readWhiteList(null);
    }

    /**
     * Обработка сообщений из БД
     *
     * @param list массив сообщений
     * @param route условия роутинга
     * @param tt таблица трансляции
     * @return кол-во обработанных сообщений
     * @throws IDPConnectorException исключение
     */
    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties route, IDPTranslationTable tt) throws IDPConnectorException {
        logger.log(Level.FINE, "{0} DEBUG consumeMessages count: {1}", new Object[]{toString(), list.length});

        // When not started nothing is queued and 0 is returned, so the caller sees no message
        // consumed.
        if (!isStarted()) {
            logger.log(Level.FINE, "{0} DEBUG consumeMessages CONNECTOR DOES NOT STARTED", new Object[]{toString()});
            return 0;
        }

        int consumed = consumeInternal(list, route, tt);
        // Sending starts straight away; if a packet is already in flight, sendNext returns and the
        // new messages wait in the queue.
        sendNext();
        return consumed;
    }

    /**
     * Left empty, so this connector sends nothing when the base class asks for a ping.
     */
    @Override
    protected void onNeedPingConnection() {
    }

    private int consumeInternal(IDPMessage[] list, RoutingProperties route, IDPTranslationTable tt) throws IDPConnectorException {
        List<IDPMessage> q = new ArrayList<IDPMessage>();
        for (IDPMessage m : list) {

            // Contact records produce no packet; they are queued with a null payload so sendNext
            // reports them delivered without writing anything.
            if (m.getPayload() instanceof ContactHistoryRec) {
                q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
            } else {
                // Any payload that is not a contact record is cast to a voyager history record.
                IDPVoyagerHistoryRec vrec = (IDPVoyagerHistoryRec) m.getPayload();
                //check whiteList
                if (!outHandler.checkWhiteList(vrec.getImei())) {
                    logger.log(Level.FINE, "{0}: drop message by white list: {1}", new Object[]{toString(), vrec.getImei()});
                    q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                } 
                else {
                   // getEgtsPacket advances both counters, so each accepted record uses up one
                   // packet number and one packet identifier.
                   EgtsPacket packet = getEgtsPacket((IDPVoyagerHistoryRec) m.getPayload());
                   logger.log(Level.FINE, "{0} DEBUG PACKET TO QUEUE: {1}", new Object[]{toString(), packet});
                   q.add(new IDPMessage(m.getProducer(), packet, m.getSid(), m.getId()));                   
                }
            }

        }

        if (q.size() > 0) {
            queue.addAll(q);
        }

        // Every message in the list counts as consumed, whether it became a packet or was dropped.
        return list.length;
    }

    /**
     * Synchronized so two callers cannot both pass the sending check and write two packets at
     * once.
     */
    public synchronized void sendNext() {
        if (sending.get()) {
            return;
        }
        // Without an open connection the queue is left untouched for a later call.
        if (null == this.getConnection() || !this.getConnection().isOpen()) {
            return;
        }

        while (true) {
            IDPMessage message = queue.poll();

            // Stored before the checks so that finishSending and getCurrentPid see the message
            // being written.
            lastMessage.set(message);

            // Null-payload entries need no acknowledgement: they are reported delivered at once
            // and the loop moves on to the next entry.
            if (null != lastMessage.get() && null == lastMessage.get().getPayload()) {
                getHandler().onDelivered(this, lastMessage.get());
                lastMessage.set(null);
                continue;
            }

            // An empty queue makes poll return null, which ends the loop with nothing in flight.
            if (null == lastMessage.get()) {
                logger.log(Level.FINE, "{0} DEBUG no more elements", new Object[]{toString()});
                break;
            }
            // Set before the write so a later sendNext call returns early until finishSending
            // clears the flag.
            sending.set(true);
            getConnection().write(lastMessage.get());
            sendDate = new Date();

            break;
        }
    }

    /**
     * Reports the in-flight message delivered and frees the sender, but does not call sendNext
     * itself. Example: a write at time T acknowledged at T+800 ms logs a wait of 800 ms, since
     * that exceeds 500.
     */
    public void finishSending() {
        if (null != lastMessage.get()) {
            getHandler().onDelivered(this, lastMessage.get());

            long diff = (new Date()).getTime() - this.sendDate.getTime();
            if (diff > 500) {
                logger.log(Level.FINE, "{0} DEBUG long wait for ACK: {1} ms", new Object[]{toString(), diff});
            }
        }
        lastMessage.set(null);
        sending.set(false);
    }

    /**
     * Resets all send state for a fresh connection: pending messages are dropped without delivery
     * callbacks, and both counters restart so the next number and identifier are 0.
     */
    public void onRestore() {
        lastMessage.set(null);
        sending.set(false);
        queue.clear();
        resetPacketNumber();
        resetPacketIdentifier();
        
        // The values 0, 1 and 1 are the defaults passed to getLong for dispatcher use, type and
        // id.
        dispatcherUse = (int) getLong("EGTS_DISPATCHER_USE",0);
        dispatcherType = (int) getLong("EGTS_DISPATCHER_TYPE",1);
        dispatcherId = (int) getLong("EGTS_DISPATCHER_ID",1);
        
        // The authentication packet is built right after the counter reset, so it takes packet
        // number 0 and identifier 0, and it goes ahead of any queued data.
        if (1 == dispatcherUse) {
            EgtsDispatcherIdentitySubrecord subrecord = new EgtsDispatcherIdentitySubrecord(dispatcherType, dispatcherId);
            EgtsAuthServiceRecord record = new EgtsAuthServiceRecord(getPacketNumber(), subrecord);
            addAndSendPacket(new EgtsPacket(getPacketIdentifier(),record));
        }

        if (null != getMessageConsumptionController()) {
            getMessageConsumptionController().onRestore();
        }
    }

    /**
     * addFirst puts the packet ahead of everything queued, with this connector as producer;
     * sendNext writes it at once unless a packet is already in flight.
     */
    public void addAndSendPacket(EgtsPacket packet) {
        queue.addFirst(new IDPMessage(this, packet, null));
        sendNext();
    }

    /**
     * Returns -1 when nothing is in flight, otherwise the packet identifier of the message written
     * last.
     */
    public int getCurrentPid() {
        if (lastMessage.get() == null) {
            return -1;
        }

        return ((EgtsPacket) lastMessage.get().getPayload()).getPacketIdentifier();
    }

    /**
     * Increments before returning and wraps: after 65535 the next call yields 0, so values stay
     * within 0..65535.
     */
    public int getPacketNumber() {
        curPacketNumber++;
        if (curPacketNumber > MAX_UNSIGNED_SHORT) {
            curPacketNumber = 0;
        }
        return curPacketNumber;
    }

    /**
     * Set to -1 so the next getPacketNumber call returns 0.
     */
    public void resetPacketNumber() {
        curPacketNumber = -1;
    }

    /**
     * Same scheme as getPacketNumber, on its own counter.
     */
    public int getPacketIdentifier() {
        curPacketIdentifier++;
        if (curPacketIdentifier > MAX_UNSIGNED_SHORT) {
            curPacketIdentifier = 0;
        }
        
        return curPacketIdentifier;
    }

    public void resetPacketIdentifier() {
        curPacketIdentifier = -1;
    }
    
    /**
     * Builds one teledata packet: a position subrecord, one liquid level subrecord per fuel key
     * present, and an extended position subrecord when it holds data. History keys are numeric
     * parameter codes read one by one.
     */
    private EgtsPacket getEgtsPacket(IDPVoyagerHistoryRec history) {
        EgtsPosDataSubrecord subrecord = new EgtsPosDataSubrecord();
        // Starts at 0x09; the branches below only OR in more bits: 5 and 6 from coordinate sign
        // bits, 4 from key 194, 7 and 14 from altitude.
        int flags = 0x09;
        subrecord.setNavigationTime(BusinessModel.getInstance().parseDateFromRecord(history, true));

        double lat = 0;
        double lon = 0;

        if (history.containsKey(5)) {
            int raw = (int) history.get(5);
            // The top bit of the raw value marks the sign: it is stripped and flag bit 5 (0x20) is
            // set instead, so the coordinate stays non-negative. Example: raw 555012345 gives lat
            // 5550.12345.
            if ((raw & 0x80000000) != 0) {
                raw &= 0x7FFFFFFF;
                flags |= (0x1 << 5);
            }
            lat = raw / 100000.0;
        }

        if (history.containsKey(6)) {
            int raw = (int) history.get(6);
            // Same sign handling for longitude, using flag bit 6 (0x40).
            if ((raw & 0x80000000) != 0) {
                raw &= 0x7FFFFFFF;
                flags |= (0x1 << 6);
            }
            lon = raw / 100000.0;
        }

        // getCoord converts each degrees-and-minutes value and scales it over 90 degrees for
        // latitude and 180 for longitude.
        subrecord.setLat(getCoord(lat, 90.0));
        subrecord.setLon(getCoord(lon, 180.0));

        if (history.containsKey(194)) {
            int value = history.getBit(194);
            if (value == 1) {
                flags |= (0x1 << 4);	// MV, 0x10
            }
        }

        int egtsSpeed = 0;

        if (history.containsKey(9)) {
            // Example: raw 36000 gives 36.0 * 1.85 = 66.6, truncated to 66 before the
            // multiplication by 10, so the speed sent is 660.
            double speed = (((int) history.get(9)) / 1000.0) * 1.85;
            egtsSpeed = ((int) speed) * 10;
        }
        subrecord.setSpeed(egtsSpeed);

        // Key 12 may hold any Number (Short from BIN, Integer from JSON); when it is absent, direction is 0.
        short dir = (short) (history.containsKey(12) ? ((Number) history.get(12)).shortValue() : 0);
        subrecord.setDirection(dir);

        // Odometer is always sent as 0.
        subrecord.setOdometer(0);
        
        // Keys 224 to 231 map to digital inputs 0 to 7 by their position in VH_DINS, e.g. key 226
        // is input 2; only a value of 1 sets the input, and each value must be an Integer.
        history.keySet().stream().filter(VH_DINS::contains).forEach((k) -> {
            int index = VH_DINS.indexOf(k);
            int value = (int) history.get(k);

            logger.log(Level.FINE, "getEgtsPacket(): DIN: index = {0}, value = {1}", new Object[]{index, value});

            if (value == 1) {
                subrecord.addDigitalInput(index);
            }
        });

        // Comparing with Integer 1 gives source 1 when the key is absent, holds another value or
        // holds another number type.
        if (Integer.valueOf(1).equals(history.get(193))) {
            subrecord.setSource(13);  			// Кнопка паники
        } else {
            subrecord.setSource(1);
        }

        if (history.containsKey(11)) {
            flags |= (0x1 << 7); 	// ALTE, 0x80
            // Key 11 must hold a Short; flag bit 7 marks altitude present, bit 14 is added when it
            // is negative, and the altitude itself is passed with its sign.
            Short altShort = (Short) history.get(11);
            int altitude = new Integer(altShort);
            if (altitude < 0) {
                flags |= (0x1 << 14);	// ALT, 0x4000
            }
            subrecord.setAltitude(altitude);
        }

        // Flags are written only after every branch above has added its bits.
        subrecord.setFlags(flags);

        // The packet number is drawn here and the identifier at the end, so both counters move
        // once per packet.
        EgtsTeledataServiceRecord record = new EgtsTeledataServiceRecord(getPacketNumber(), subrecord);
        record.setOid((int) history.getAccountCode());

        // === Уровни топлива, полученные через RS485 ===
        if (history.containsKey(17)) {
            // Fuel keys 17, 19, 21 and 23 must hold Short values and map to RS-485 modules 1 to 4.
            Short value = (Short) history.get(17);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_RS_485_1_MODULE_ADDRESS, FUEL_RS_485_1_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        if (history.containsKey(19)) {
            Short value = (Short) history.get(19);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_RS_485_2_MODULE_ADDRESS, FUEL_RS_485_2_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        if (history.containsKey(21)) {
            Short value = (Short) history.get(21);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_RS_485_3_MODULE_ADDRESS, FUEL_RS_485_3_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        if (history.containsKey(23)) {
            Short value = (Short) history.get(23);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_RS_485_4_MODULE_ADDRESS, FUEL_RS_485_4_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        // === Уровни топлива, снятые с частотных датчиков ===
        if (history.containsKey(29)) {
            // Keys 29 and 30 map to the frequency modules at addresses 0x06 and 0x07.
            Short value = (Short) history.get(29);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_FREQUENCY_1_MODULE_ADDRESS, FUEL_FREQUENCY_1_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        if (history.containsKey(30)) {
            Short value = (Short) history.get(30);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_FREQUENCY_2_MODULE_ADDRESS, FUEL_FREQUENCY_2_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        // === аналоговые датчики топлива подключенные к модулям аналоговых входов 
        if (history.containsKey(31)) {
            // Keys 31 and 32 map to the analog modules at addresses 0x08 and 0x09.
            Short value = (Short) history.get(31);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_ANALOG_1_MODULE_ADDRESS, FUEL_ANALOG_1_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }

        if (history.containsKey(32)) {
            Short value = (Short) history.get(32);
            EgtsLiquidLevelSensorSubrecord liquidSubrecord = new EgtsLiquidLevelSensorSubrecord(FUEL_ANALOG_2_MODULE_ADDRESS, FUEL_ANALOG_2_SENSOR_NUMBER, value);
            record.addSubrecord(liquidSubrecord);
        }
        
        // === Расширенные данные позиции ===

        EgtsExtPosDataSubrecord extSubrecord = new EgtsExtPosDataSubrecord();

        if (history.containsKey(10)) {
            // byteValue keeps only the low 8 bits, so a value above 127 becomes a negative byte.
            Byte value = ((Number) history.get(10)).byteValue();
            extSubrecord.setSattelites(value);
        }

        if (history.containsKey(13)) {
            Byte value = ((Number) history.get(13)).byteValue();
            extSubrecord.setHdop(value);
        }

        if (history.containsKey(14)) {
            Byte value = ((Number) history.get(14)).byteValue();
            extSubrecord.setVdop(value);
        }

        if (history.containsKey(55)) {
            Byte value = ((Number) history.get(55)).byteValue();
            extSubrecord.setPdop(value);
        }

        // The extended subrecord is added only when its reported length exceeds 1.
        if (extSubrecord.getLength() > 1) {
            record.addSubrecord(extSubrecord);
        }

        return new EgtsPacket(getPacketIdentifier(), record);
    }

    /**
     * Splits a DDMM.mmmm value into degrees and minutes and scales the degrees onto 4294967295 /
     * koeff. Example: 5530.0 gives 55 + 30/60 = 55.5, and 4294967295 / 90 * 55.5 is about
     * 2648563165.25, returned truncated as 2648563165.
     */
    private long getCoord(double coord, double koeff) {

        int tmp_int = (int) (coord / 100);
        double newCoord = tmp_int + (((coord - tmp_int * 100.0) / 60.0));

        double preRes = 4294967295.0 / koeff;
        preRes *= newCoord;

        return (long) preRes;
    }

    @Override
    public void readWhiteList(Map<String, Object> source) {
        // Delegates to the outbound handler, passing this connector along with the source.
        outHandler.readWhiteList(this, source);
    }

    @Override
    public boolean isWhiteList() {
        return true;
    }

}
