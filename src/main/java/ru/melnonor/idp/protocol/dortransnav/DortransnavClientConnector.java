/*
 * Pushes vehicle position records to a remote server over a TCP client connection, keeping at most
 * one frame waiting for an answer. Each connect writes an authorization frame, and messages are
 * accepted only after a successful 101 answer. consumeMessages fills a queue, trySendMessages
 * drains up to 20 position records into one type 2 frame, and a type 0 answer with matching pack
 * numbers reports the last drained message delivered and starts the next batch. When idle,
 * onNeedPingConnection sends a type 10 frame. The flags isAuth and isSending, together with
 * lastSendFrameBytes, are the shared state that orders all of this.
 */
package ru.melnonor.idp.protocol.dortransnav;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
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

public class DortransnavClientConnector extends IDPTcpClientConnector {

    private static final Logger LOGGER = Logger.getLogger(DortransnavClientConnector.class.getName());

    /**
     * Chooses the radio number sent for each record: the record's account code when true, its oid
     * when false.
     */
    protected boolean useAccountCode = true;

    /**
     * Messages waiting to be framed, both real position records and payload-less placeholders;
     * placeholders are consumed and acknowledged but never sent. Cleared on disconnect and on
     * successful authorization.
     */
    Deque<IDPMessage> sendQueue = new ConcurrentLinkedDeque<>();
    /**
     * Last pack number handed out; null until the first call to getSendPackNumber.
     */
    private Long sendCountPackNumber;
    /**
     * True only from a successful authorization answer until the next connect or disconnect;
     * consumeMessages, trySendMessages and pings all check it.
     */
    private AtomicBoolean isAuth = new AtomicBoolean(false);
    /**
     * Set while a frame awaits its answer, so only one authorization, data or ping frame is
     * outstanding at a time; compareAndSet in trySendMessages and onNeedPingConnection claims it,
     * and a matching acknowledgement or the authorization answer releases it.
     */
    private AtomicBoolean isSending = new AtomicBoolean(false);
    /**
     * Wall-clock milliseconds of the last frame write.
     */
    private Long lastSendTs;
    /**
     * Bytes of the outstanding frame, parsed again when an acknowledgement arrives so pack numbers
     * can be compared; null means no acknowledgement is expected.
     */
    private byte[] lastSendFrameBytes = null;
    /**
     * Message reported delivered when the outstanding data frame is acknowledged; null for
     * authorization and ping frames.
     */
    private IDPMessage lastSendMessage = null;
    private MessageConsumptionController mcc = null;
    private final IDPOutboundMessageHandler outHandler;

    public DortransnavClientConnector(IDPMessageHandler handler,
            int id, String name, ManagedThreadFactory mtf, ScheduledThreadPoolExecutor stpe) {
        super(handler, id, name, mtf, true, stpe);
        // The handler must be an IDPOutboundMessageHandler; any other type fails this cast during
        // construction.
        outHandler = (IDPOutboundMessageHandler) handler;
    }

    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) {
        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController() {
        return mcc;
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder filterChainBuilder) {
        // Installs the filter that turns connection events and raw bytes into calls on this
        // connector's onConnection methods.
        filterChainBuilder.add(new DortransnavMessageFilter(this));
    }

    @Override
    public void start() throws IDPConnectorException {
        LOGGER.log(Level.FINE,
                "---- start() : START :"
                + "\n Connector id = " + getId());

        super.start();
        // Runs after the base start and passes no source map; the outbound handler does the
        // loading, and consumeMessages later asks it through checkWhiteList.
        readWhiteList(null);
    }

    @Override
    public void stop() throws IDPConnectorException {
        LOGGER.log(Level.FINE,
                "---- stop() : STOP :"
                + "\n Connector id = " + getId());
        super.stop();
    }

    @Override
    public void readWhiteList(Map<String, Object> source) {
       outHandler.readWhiteList(this, source);
    }

    @Override
    public boolean isWhiteList() {
        // Always reports that this connector filters by whitelist.
        return true;
    }

    @Override
    public int consumeMessages(IDPMessage[] arrayMessage, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        // Returning 0 while stopped or unauthorized tells the caller that nothing was taken.
        if (!isStarted()) {
            return 0;
        }
        if (!isAuth.get()) {
            return 0;
        }

        // Every input message yields exactly one queued entry, so ids keep their order for
        // acknowledgement; messages that must not be sent become copies without payload that keep
        // producer, sid and id.
        List<IDPMessage> listMessage = new ArrayList<>();
        for (IDPMessage m : arrayMessage) {
            // A message with no payload or with a payload that is not a position record is queued
            // as a placeholder.
            if (m.getPayload()==null || !(m.getPayload() instanceof IDPVoyagerHistoryRec)) {
                listMessage.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
            } else {
                IDPVoyagerHistoryRec vrec = (IDPVoyagerHistoryRec) m.getPayload();
                // A device whose IMEI is not on the whitelist also gets a placeholder.
                if (!this.outHandler.checkWhiteList(vrec.getImei())) {
                    listMessage.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                } else if ( vrec.getOrDefault(1000, 0).equals(31) ) {
                    listMessage.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                } else {
                    listMessage.add(m);
                }
            }
        }
        if (listMessage.size()>0) {
            sendQueue.addAll(listMessage);
        }
        trySendMessages();
        // Reports the whole array as consumed, although sending happens later and may span several
        // frames.
        return arrayMessage.length;
    }

    /**
     * Builds log text listing each message id with its payload kind: null for placeholders,
     * VoyagerHistory for position records, ContactHistory for anything else.
     */
    private String toStringListMessages(List<IDPMessage> list) {
        String s = "";
        for (IDPMessage message: list) {
            s += "\n id = " + message.getId() +
                    " " + (message.getPayload()==null?null:
                           message.getPayload() instanceof IDPVoyagerHistoryRec?"VoyagerHistory":"ContactHistory");
        }
        return s;
    }

    /**
     * Converts position records into field maps for DortransnavPackage.prepareFramePackageType_2
     * and skips other entries. Each record draws its own pack number, so a batch of 20 uses 20
     * numbers.
     */
    private List<Map<String, Object>> prepareListMapVals(List<IDPMessage> listMessage) {
        List<Map<String, Object>> listMapVals = new ArrayList<>();
        for (IDPMessage m: listMessage) {
            if (m.getPayload() instanceof IDPVoyagerHistoryRec) {
                Map<String, Object> mapVals = new LinkedHashMap<>();
                IDPVoyagerHistoryRec vrec = (IDPVoyagerHistoryRec) m.getPayload();
                Object val;
                long packNum = getSendPackNumber();
                long messageId = m.getId();
                long imei = vrec.getImei();
                // The device type comes from the DEVICE_TYPE setting, with the string 698 as
                // default; a non-numeric setting throws NumberFormatException here.
                long radioType = new Long(getString("DEVICE_TYPE", "698"));
                long radioNum = useAccountCode?vrec.getAccountCode():vrec.getOid();
                // Epoch seconds; integer division drops milliseconds, so 12345 ms becomes 12.
                Long ts = BusinessModel.getInstance().parseDateFromRecord(vrec, true).getTime() / 1000;
                double lat = 0;
                if (vrec.containsKey(5)) {
                    int raw = (int) vrec.get(5);
                    // The top bit is a sign flag on a magnitude, not two's complement: raw
                    // 0x80000000 | 5545000 becomes -5545000, which is -55.45 before
                    // WUtils.NMEAtoWgs84 is applied.
                    if ((raw & 0x80000000) != 0) {
                        raw = (raw & 0x7FFFFFFF) * -1;
                    }
                    lat = (double)raw / (100000.0d);
                    lat = WUtils.NMEAtoWgs84(lat);
                }
                double lon = 0;
                // Longitude uses the same sign bit and 1/100000 scaling as latitude.
                if (vrec.containsKey(6)) {
                    int raw = (int) vrec.get(6);
                    if ((raw & 0x80000000) != 0) {
                        raw = (raw & 0x7FFFFFFF) * -1;
                    }
                    lon = (double)raw / (100000.0d);
                    lon = WUtils.NMEAtoWgs84(lon);
                }
                int alt = 0;
                if (vrec.containsKey(11)) {
                    val = vrec.get(11);
                    // The stored value must be a Short; widening to int keeps its sign, so -5
                    // stays -5.
                    alt = (new Short((short)val)).intValue();
                }
                double speed = 0;
                if (vrec.containsKey(9)) {
                    // The stored value must be an Integer in thousandths; raw 10000 gives 10 ×
                    // 1.85 = 18.5.
                    speed = (int) vrec.get(9);
                    speed = speed / (1000.0d) * 1.85d; //узлы -> км/час
                }
                int course = 0;
                if (vrec.containsKey(12)) {
                    val = vrec.get(12);
                    course = (new Short((short)val)).intValue();
                }
                int satellites = 0;
                if (vrec.containsKey(10)) {
                    val = vrec.get(10);
                    // The stored Byte is masked into 0..255, so a byte of -1 becomes 255.
                    satellites = (byte) val & 0xFF;
                }
                int din1 = 0;
                // Inputs din1 to din8 come from fields 224 to 231 and are 0 when a field is
                // absent.
                if (vrec.containsKey(224)) {
                    din1 = (int) vrec.get(224);
                }
                int din2 = 0;
                if (vrec.containsKey(225)) {
                    din2 = (int) vrec.get(225);
                }
                int din3 = 0;
                if (vrec.containsKey(226)) {
                    din3 = (int) vrec.get(226);
                }
                int din4 = 0;
                if (vrec.containsKey(227)) {
                    din4 = (int) vrec.get(227);
                }
                int din5 = 0;
                if (vrec.containsKey(228)) {
                    din5 = (int) vrec.get(228);
                }
                int din6 = 0;
                if (vrec.containsKey(229)) {
                    din6 = (int) vrec.get(229);
                }
                int din7 = 0;
                if (vrec.containsKey(230)) {
                    din7 = (int) vrec.get(230);
                }
                int din8 = 0;
                if (vrec.containsKey(231)) {
                    din8 = (int) vrec.get(231);
                }
                
                mapVals.put("packNum", (Object) packNum);
                mapVals.put("messageId", (Object) messageId);
                mapVals.put("imei", (Object) imei);
                mapVals.put("radioType", (Object) radioType);
                mapVals.put("radioNum", (Object) radioNum);
                mapVals.put("ts", (Object) ts);
                mapVals.put("lat", (Object) lat);
                mapVals.put("lon", (Object) lon);
                mapVals.put("alt", (Object) alt);
                mapVals.put("speed", (Object) speed);
                mapVals.put("course", (Object) course);
                mapVals.put("satellites", (Object) satellites);
                mapVals.put("din1", (Object) din1);
                mapVals.put("din2", (Object) din2);
                mapVals.put("din3", (Object) din3);
                mapVals.put("din4", (Object) din4);
                mapVals.put("din5", (Object) din5);
                mapVals.put("din6", (Object) din6);
                mapVals.put("din7", (Object) din7);
                mapVals.put("din8", (Object) din8);
                
                listMapVals.add(mapVals);
            }
        }
        return listMapVals;
    }

    /**
     * Log text for a batch; ts is shown as epoch seconds and, multiplied by 1000, as local time in
     * yyyy-MM-dd'T'HH:mm:ss.
     */
    private String toStringListMapVals(List<Map<String, Object>> listMapVals) {
        String s = "";
        for (Map<String, Object> mapVals: listMapVals) {
            s += "\n";
            s += " packNum = " + mapVals.get("packNum");
            s += " messageId = " + mapVals.get("messageId");
            s += " imei = " + mapVals.get("imei");
            s += " radioType = " + mapVals.get("radioType");
            s += " radioNum = " + mapVals.get("radioNum");
            s += " ts = " + mapVals.get("ts") +
                    " (" + (mapVals.get("ts")==null?null:
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").
                            format(new java.util.Date((Long)mapVals.get("ts") * 1000)) + ")");
            s += " lat = " + mapVals.get("lat");
            s += " lon = " + mapVals.get("lon");
            s += " alt = " + mapVals.get("alt");
            s += " speed = " + mapVals.get("speed");
            s += " course = " + mapVals.get("course");
            s += " satellites = " + mapVals.get("satellites");
            s += " din1 = " + mapVals.get("din1");
            s += " din2 = " + mapVals.get("din2");
            s += " din3 = " + mapVals.get("din3");
            s += " din4 = " + mapVals.get("din4");
            s += " din5 = " + mapVals.get("din5");
            s += " din6 = " + mapVals.get("din6");
            s += " din7 = " + mapVals.get("din7");
            s += " din8 = " + mapVals.get("din8");
        }
        return s;
    }

    /**
     * Sends the next batch only when authorized, the queue is not empty and no frame is
     * outstanding; each acknowledgement calls it again, so the queue drains one frame at a time.
     */
    private void trySendMessages() {
        if (!isAuth.get()) {
            return;
        }
        if (sendQueue.isEmpty()) {
            return;
        }
        // Claims the send slot atomically, so the consume path and the read path cannot both write
        // a frame.
        if (!isSending.compareAndSet(false, true)) {
            return;
        }
        //забираем из очереди сообщения, пока не наберется 20 записей с показаниями;
        //последнее забранное сообщение подтверждается после доставки пакета
        IDPMessage lastMessage = null;
        List<IDPMessage> listMessage = new  ArrayList<>();
        // Example: a queue of 3 placeholders followed by 25 records yields 20 records here, with
        // lastMessage being the 20th record; the remaining 5 wait for the next acknowledgement.
        do {
            IDPMessage m = sendQueue.poll();
            if (m==null) {
                break;
            } else {
                lastMessage = m;
                if (m.getPayload()!=null && m.getPayload() instanceof IDPVoyagerHistoryRec) {
                    listMessage.add(m);
                }
            }
        } while (listMessage.size() != 20);
        // Only placeholders were polled, so there is nothing to send: the last one is reported
        // delivered at once and the send slot is freed.
        if (listMessage.isEmpty()) {
            if (lastMessage!=null) {
                getHandler().onDeliveredInNewTransaction(this, lastMessage);
                LOGGER.log(Level.FINE,
                    "---- trySendMessages() :"
                    + "\n Connector id             = " + getId()
                    + "\n Delivered lastMessage id = " + lastMessage.getId());
            }
            // Without this release no later frame or ping could go out.
            isSending.set(false);
            return;
        }
        List<Map<String, Object>> listMapVals = prepareListMapVals(listMessage);
        LOGGER.log(Level.FINE,
            "---- trySendMessages() :"
            + "\n Connector id = " + getId()
            + "\n records size = " + listMapVals.size()
            + "\n records      = " + toStringListMapVals(listMapVals)
            + "\n queue size   = " + sendQueue.size());
        byte[] frameBytes = DortransnavPackage.prepareFramePackageType_2(listMapVals);
        // The outstanding message and bytes are recorded before the write, so an acknowledgement
        // arriving on the read path finds them.
        lastSendMessage = lastMessage;
        lastSendFrameBytes = frameBytes;
        lastSendTs = new java.util.Date().getTime();
        getConnection().write(frameBytes);
    }

    /**
     * A ping goes out only when authorized, with nothing queued and no frame outstanding; it holds
     * the send slot until a type 0 answer contains its pack number.
     */
    @Override
    protected void onNeedPingConnection() {
        LOGGER.log(Level.FINE,
                "---- onNeedPingConnection() : PING :"
                + "\n Connector id = " + getId());
        if (!isAuth.get()) {
            //ничего делать не надо
            LOGGER.log(Level.FINE,
                "---- onNeedPingConnection() : NOT AUTH"
                + "\n Connector id = " + getId());
            return;
        }
        if (!sendQueue.isEmpty()) {
            //ничего делать не надо
            LOGGER.log(Level.FINE,
                "---- onNeedPingConnection() : PING : QUEUE IS NOT EMPTY"
                + "\n Connector id = " + getId());
            return;
        }
        if (!isSending.compareAndSet(false, true)) {
            //ничего делать не надо
            LOGGER.log(Level.FINE,
                "---- onNeedPingConnection() : SEND BUSY"
                + "\n Connector id = " + getId());
            return;
        }
        final Long sendPackNum = getSendPackNumber();
        byte[] frameBytes = DortransnavPackage.prepareFramePackageType_10(sendPackNum);
        //сообщений на отправку нет
        //очередь пакетов на отправку пуста
        //отправить пинг получить ответ как подтверждение
        lastSendMessage = null;
        lastSendFrameBytes = frameBytes;
        lastSendTs = new java.util.Date().getTime();
        getConnection().write(frameBytes);
    }

    

    //Обработчики событий коннекшена

    public void onConnectionConnect(String peerAddr) {
        // The filter calls this after it has set the connection; every connect starts a fresh
        // authorization exchange.
        LOGGER.log(Level.FINE,
                "---- onConnectionConnect() : CONNECT :"
                + "\n Connector id       = " + getId()
                + "\n peerAddr           = " + peerAddr
                + "\n DEVICE_TYPE        = " + getString("DEVICE_TYPE")
                + "\n PING_PERIOD        = " + getString("PING_PERIOD")
                + "\n CONNECTION_TIMEOUT = " + getString("CONNECTION_TIMEOUT"));

        //сбрасываем состояние коннектора
        isAuth.set(false);
        //готовим пакет авторизации
        final Long sendPackNum = getSendPackNumber();
        byte[] frameBytes = DortransnavPackage.prepareFramePackageType_1(sendPackNum);
        // Holding the send slot keeps data and pings back until the 101 answer releases it.
        isSending.set(true);
        lastSendMessage = null;
        // A type 0 answer to this frame changes nothing, because only sent frames of type 10 and
        // type 2 are matched.
        lastSendFrameBytes = frameBytes;
        lastSendTs = new java.util.Date().getTime();
        getConnection().write(frameBytes);
    }

    public void onConnectionDisconnect(String peerAddr) {
        LOGGER.log(Level.FINE,
                "---- onConnectionDisconnect() : DISCONNECT :"
                + "\n Connector id = " + getId()
                + "\n peerAddr     = " + peerAddr);
        // Queued messages are dropped without acknowledgement; isSending is left as it is until
        // the next connect sets it.
        isAuth.set(false);
        sendQueue.clear();
    }

    public void onConnectionRead(String peerAddr, byte[] bytes) {
        // Each packet in the received frame is handled by type: 0 acknowledges our outstanding
        // frame, 101 is the authorization answer, and any other type is answered with a type 0
        // frame echoing its pack numbers.
        Map<Integer, Map<String, Object>> recvMapFrame = DortransnavPackage.parseFrame(bytes);
        LOGGER.log(Level.FINE,
                "---- onConnectionRead() : READ :"
                + "\n Connector id = " + getId()
                + "\n peerAddr     = " + peerAddr
                + "\n length       = " + bytes.length
                + "\n bytes        = " + WUtils.printBytes(bytes)
                + "\n frame        = " + recvMapFrame);
        for (final Integer recvPackType: recvMapFrame.keySet()) {
            final Map<String, Object> recvMapPack = recvMapFrame.get(recvPackType);
            final List<Long> recvListPackNum = (List<Long>) recvMapPack.get("listPackNum");
            switch(recvPackType) {
                case 0:
                    //получение подтверждения
                    if (lastSendFrameBytes == null) {
                        //не надо обрабатывать
                        continue;
                    }
                    // The outstanding frame's pack numbers are recovered by parsing its saved
                    // bytes; the answer must contain all of them, so a partial acknowledgement of
                    // a 20-record frame releases nothing.
                    final Map<Integer, Map<String, Object>> sendMapFrame = DortransnavPackage.parseFrame(lastSendFrameBytes);
                    for (final Integer sendPackType: sendMapFrame.keySet()) {
                        final Map<String, Object> sendMapPack = sendMapFrame.get(sendPackType);
                        final List<Long> sendLlistPackNum = (List<Long>) sendMapPack.get("listPackNum");
                        if (sendPackType == 10) {
                            //был отправлен пинг.
                            //пришел ответ 0 с совпадающим номером пакета.
                            if (recvListPackNum.containsAll(sendLlistPackNum)) {
                                lastSendFrameBytes = null;
                                isSending.set(false);
                                trySendMessages();
                            }
                        } else
                        if (sendPackType == 2) {
                            //был отправлен пакет с показаниями.
                            //пришел ответ 0 с совпадающим номером пакета.
                            if (recvListPackNum.containsAll(sendLlistPackNum)) {
                                //сообщение считается доставленным.
                                getHandler().onDeliveredInNewTransaction(this, lastSendMessage);
                                LOGGER.log(Level.FINE,
                                    "---- onConnectionRead() :"
                                    + "\n Connector id             = " + getId()
                                    + "\n Delivered lastMessage id = " + lastSendMessage.getId());
                                lastSendFrameBytes = null;
                                isSending.set(false);
                                trySendMessages();
                            }
                        }
                    }
                    break;
                case 101:
                    //получаем ответ на пакет авторизации
                    final Boolean authOk = (Boolean) recvMapPack.get("auth");
                    if (authOk) {
                        //коннектор в состоянии авторизован.
                        isAuth.set(true);
                        lastSendFrameBytes = null;
                        isSending.set(false);
                        //при авторизации очередь отправки
                        //должна прийти пустой
                        sendQueue.clear();
                        // The queue is cleared before asyncOnRestore runs, so anything that call
                        // feeds back through consumeMessages is kept, and trySendMessages then
                        // starts draining it.
                        getMessageConsumptionController().asyncOnRestore();
                        trySendMessages();
                    } else {
                        //при неудачной авторизации отсоединяемся.
                        getConnection().close();
                    }
                    break;
                default:
                    //отвечаем подтверждением
                    final Long sendPackNum = getSendPackNumber();
                    // The answer takes a fresh pack number of its own and lists the received pack
                    // numbers it confirms.
                    byte[] frameBytes = DortransnavPackage.prepareFramePackageType_0(sendPackNum, recvListPackNum);
                    getConnection().write(frameBytes);
                    break;
            }
        }
    }

    //логирование байтов, записываемых в коннекшен
    public void onConnectionWrite(String peerAddr, byte[] bytes) {
        // Outgoing bytes are parsed only for the log line; no state changes here.
        Map<Integer, Map<String, Object>> mapFrame = DortransnavPackage.parseFrame(bytes);
        LOGGER.log(Level.FINE,
                "---- onConnectionWrite() : WRITE :"
                + "\n Connector id = " + getId()
                + "\n peerAddr     = " + peerAddr
                + "\n length       = " + bytes.length
                + "\n bytes        = " + WUtils.printBytes(bytes)
                + "\n frame        = " + mapFrame);
    }

    /**
     * Synchronized so concurrent callers never get the same number. Numbers run 0, 1, … 4294967295
     * and then wrap to 0; the first call turns null into -1 and returns 0.
     */
    private synchronized long getSendPackNumber() {
        sendCountPackNumber = sendCountPackNumber == null ? -1 : sendCountPackNumber;
        sendCountPackNumber = sendCountPackNumber < 4294967295L ? sendCountPackNumber + 1 : 0;
        return sendCountPackNumber;
    }
    
}
