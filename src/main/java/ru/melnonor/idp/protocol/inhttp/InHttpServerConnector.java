/*
 * Keeps one session per IMEI for devices whose records are decoded by InHttpMessageFilter, which
 * this connector installs into the filter chain it inherits. Each record goes to
 * idpSessionOnMessage, which reuses or opens the session in mapXsessinon, wraps the record in an
 * IDPMessage and hands it to the message handler. If the handler throws, the session is closed,
 * reopened under a new sid and the delivery is tried once more. checkTimeout closes sessions idle
 * for over an hour, and stop closes all of them before the parent stops. hasSessionFor answers
 * from a separate IMEI list that only setListImeiConnections replaces, not from the session map.
 */
package ru.melnonor.idp.protocol.inhttp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;

public class InHttpServerConnector extends IDPTcpServerConnector {

    private final static Logger LOGGER = Logger.getLogger("IdpInHttpServer");

    /**
     * Idle limit in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour.
     */
    private final static Long NOT_ACTIV_TIME_INTERVAL = 60L*60L*1000L;

    private final IDPMessageHandler idpMessageHandler;

    /**
     * Never filled from mapXsessinon; its contents come only from setListImeiConnections, and
     * hasSessionFor reads only this list.
     */
    private final List<Long> listImeiConnections = new CopyOnWriteArrayList<>();

    /**
     * Open sessions keyed by IMEI. There is at most one entry per IMEI because idpSessionGetOrOpen
     * is synchronized and checks before putting. Entries are removed only in idpSessionClose, and
     * only after the handler's close callback returns normally.
     */
    private final ConcurrentHashMap<Long, XSession> mapXsessinon = new ConcurrentHashMap<>();

    /**
     * Throughput counters for the console report in idpSessionOnMessage; reset by start and
     * updated under the connector's monitor.
     */
    long countMessageAll;
    long timeMessageStart30sec;
    long countMessage30sec;

    /*
    * Конструктор
    * */
    public InHttpServerConnector(IDPMessageHandler handler, int id, String instanceName, ManagedThreadFactory factory) {
        super(handler, id, instanceName, false, factory);
        this.idpMessageHandler = handler;
    }

    /*
    * Имеется ли открытая сессиция для imei
    * */
    @Override
    public boolean hasSessionFor(long imei) {
        // A session present in mapXsessinon is not reported here unless its IMEI was also supplied
        // through setListImeiConnections.
        boolean has = listImeiConnections.contains(imei);
        LOGGER.log(Level.FINE, "==== InHttpServerConnector.hasSessionFor() :\n cid  = "+getId()+"\n imei = "+imei +" has = "+has+" listImeiConnections = "+listImeiConnections);
        return has;
    }

    /*
    * Захват для декодирования с помощью фильтра InHttpMessageFilter
    * */
    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // Registers InHttpMessageFilter, given a reference to this connector, as the decoding
        // stage of the inherited filter chain.
        f.add(new InHttpMessageFilter(this));
    }

    /*
    * Запуск коннектора
    * */
    @Override
    public void start () throws IDPConnectorException{
        // Counters are reset before the parent starts, so the first 30-second window begins at
        // start time.
        countMessageAll = 0L;
        timeMessageStart30sec = System.currentTimeMillis();
        countMessage30sec = 0L;
        super.start();
    }

    /*
    * Останов коннектора
    * */
    @Override
    public void stop () throws IDPConnectorException{
        LOGGER.log(Level.FINE, "---- InHttpServerConnector.stop() :\n cid = "+getId()+"\n try remove "+mapXsessinon.size()+" idp sessions)");
        // Sessions are collected first and closed afterwards because idpSessionClose removes
        // entries from the map being iterated; the null check covers an entry removed between
        // keySet and get.
        List<XSession> listXSessionRemove = new ArrayList<>();
        for(Long imei:mapXsessinon.keySet()){
            XSession xSession = mapXsessinon.get(imei);
            if(xSession != null){
                listXSessionRemove.add(xSession);
            }
        }
        for(XSession xSession:listXSessionRemove){
            idpSessionClose(xSession);
        }
        // The parent stops only after a close attempt for each collected session; a failed close
        // is logged inside idpSessionClose and does not stop the loop.
        super.stop();
    }

    /*
    * Контроль соединений которые неактивны и превысили интервал проверки
    * */
    @Override
    public void checkTimeout(){

        Long curTime = new Date().getTime();

        List<XSession> listXsessionRemove = new ArrayList<>();

        for(Long imei:mapXsessinon.keySet()){
            XSession xSession = mapXsessinon.get(imei);
            // Example: last activity at 10:00:00.000 and a check at 11:00:00.001 gives 3,600,001
            // ms, which exceeds the limit, so the session is closed; at exactly 3,600,000 ms it
            // survives.
            if(xSession != null && curTime - xSession.getLastActivTime() > NOT_ACTIV_TIME_INTERVAL){
                listXsessionRemove.add(xSession);
            }
        }

        LOGGER.log(Level.FINE, "---- InHttpServerConnector.checkTimeout() :\n cid = "+getId()+"\n try remove "+listXsessionRemove.size()+" idp sessions from all "+mapXsessinon.size());

        for(XSession xSession:listXsessionRemove){
            idpSessionClose(xSession);
        }
    }

    /*
    * Установка списка imei с которыми прямо сейчас имеются сессии
    * */
    public void setListImeiConnections (List <Long> listImei){
        // The previous contents are dropped entirely; the list becomes an exact copy of listImei,
        // duplicates included.
        listImeiConnections.clear();
        listImeiConnections.addAll(listImei);
        LOGGER.log(Level.FINE, "==== InHttpServerConnector.setListImeiConnections() :\n cid = "+getId()+"\n set listImei = "+listImei);
    }

    /*
    * Захват существующей или открытие новой сессии при очередном приходе пакета с imei
    * */
    public synchronized XSession idpSessionGetOrOpen(Long imei, String firmware) {
        // Synchronized so two records for the same new IMEI cannot both open a session and call
        // onSessionOpened twice. Any exception, including one from onSessionOpened, yields null,
        // which callers treat as a rejected record.
        try {
            XSession xSession = mapXsessinon.get(imei);
            if(xSession != null) {
                // Refreshing the time on every lookup is what keeps an active session from being
                // closed by checkTimeout.
                xSession.setLastActivTime(new Date().getTime());
                LOGGER.log(Level.FINE, "==== InHttpServerConnector.idpSessionGetOrOpen() get :\n cid  = "+getId()+"\n sid  = "+xSession.getSid()+"\n imei = "+xSession.getImei());
                return xSession;
            }
            // Each session gets a fresh random sid, so a session reopened for the same IMEI is
            // distinguishable from the closed one.
            String sid = UUID.randomUUID().toString();
            Integer oid = Obj.extIdFromIMEI(imei);
            ObjIdent ident = new ObjIdent(imei, oid);
            SessionProps sessionProps = new SessionProps();
            sessionProps.setFirmware(firmware);
            // The handler is told before anything is stored. If it throws, no session is kept, and
            // the next record for this IMEI tries to open again.
            idpMessageHandler.onSessionOpened(this, sid, ident, sessionProps);
            xSession = new XSession();
            xSession.setSid(sid);
            xSession.setImei(imei);
            xSession.setFirmware(firmware);
            xSession.setLastActivTime(new Date().getTime());
            mapXsessinon.put(imei, xSession);
            LOGGER.log(Level.FINE, "==== InHttpServerConnector.idpSessionGetOrOpen() open :\n cid  = "+getId()+"\n sid  = "+xSession.getSid()+"\n imei = "+xSession.getImei());
            return xSession;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpServerConnector.idpSessionGetOrOpen() err :\n cid  = "+getId()+"\n imei = "+imei+"\n ex   = "+ex);
            return null;
        }
    }

    /*
    * Закрытие сессии
    * */
    public void idpSessionClose(XSession xSession){
        // Fields are read before the try so the error log can still print sid and IMEI.
        String sid          = xSession.getSid();
        Long imei           = xSession.getImei();
        String firmware     = xSession.getFirmware();
        long lastActivTime  = xSession.getLastActivTime();
        try{
            Integer oid = Obj.extIdFromIMEI(imei);
            ObjIdent ident = new ObjIdent(imei, oid);
            SessionProps sessionProps = new SessionProps();
            sessionProps.setFirmware(firmware);
            // The map entry is removed only if onSessionClosed returns normally. When it throws,
            // the session stays in the map, and the next record reuses it or checkTimeout tries to
            // close it again.
            idpMessageHandler.onSessionClosed(this, sid, ident, sessionProps);
            mapXsessinon.remove(imei);
            LOGGER.log(Level.FINE, "==== InHttpServerConnector.idpSessionClose() :\n cid  = "+getId()+"\n sid   = "+sid+"\n imei  = "+imei+"\n activ = "+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastActivTime)));
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "---- InHttpServerConnector.idpSessionClose() err :\n cid  = "+getId()+"\n sid  = "+sid+"\n imei = "+imei+"\n ex   = "+ex);
        }

    }

    /*
    * Обработка пакета с записью-рекордом
    * */
    public boolean idpSessionOnMessage(Object record, Long imei, String firmware) {

        // Reusing or opening the session also refreshes its activity time; null here means opening
        // failed and the record is rejected.
        XSession xSession = idpSessionGetOrOpen(imei, firmware);

        if(xSession == null){
            return  false;
        }

        try {

            IDPMessage idpMessage;
            // Only the two history record types are delivered. Any other object returns false,
            // though its session has already been opened or refreshed.
            if (record instanceof IDPVoyagerHistoryRec) {
                idpMessage = new IDPMessage(this, (IDPVoyagerHistoryRec) record, xSession.getSid());
            } else if (record instanceof ContactHistoryRec) {
                idpMessage = new IDPMessage(this, (ContactHistoryRec) record, xSession.getSid());
            } else {
                return false;
            }
            idpMessage.setImei(imei);
            idpMessage.setFirmware(firmware);
            idpMessage.setReceiveDate(new Date());
            // Delivered to the handler as a one-element batch.
            IDPMessage[] idpMessages = new IDPMessage[]{idpMessage};

            // A handler failure gets exactly one retry: the session is closed, a new one with a
            // new sid is opened, and the same batch is sent again. An exception from the retry
            // reaches the outer catch and returns false.
            boolean repeat = false;
            try{
                idpMessageHandler.onMessages(this, xSession.getSid(), xSession.getImei(), idpMessages);
            }
            catch(Throwable t){
                LOGGER.log(Level.SEVERE, "---- InHttpServerConnector.idpSessionOntMessage() err :\n cid  = "+getId()+"\n sid  = "+xSession.getSid()+"\n imei = "+xSession.getImei()+"\n throw  = "+t);
                repeat = true;
            }
            if(repeat){
                LOGGER.log(Level.SEVERE, "==== InHttpServerConnector.idpSessionOnMessage() try repeat with open new session :\n imei = "+xSession.getImei());
                idpSessionClose(xSession);
                xSession =  idpSessionGetOrOpen(imei, firmware);
                if(xSession == null){
                    return false;
                }
                idpMessageHandler.onMessages(this, xSession.getSid(), xSession.getImei(), idpMessages);
            }

            LOGGER.log(Level.FINE, "==== InHttpServerConnector.idpSessionOnMessage() :\n cid  = "+getId()+"\n sid  = "+xSession.getSid()+"\n imei = "+xSession.getImei());

            // Uses the same monitor as idpSessionGetOrOpen, so concurrent deliveries do not lose
            // counter increments or reset the window twice.
            synchronized (this) {
            countMessageAll = countMessageAll + 1L;
            countMessage30sec = countMessage30sec + 1L;
            long timeCur = System.currentTimeMillis();
            // Example: 600 messages counted when the window is 30,000 ms old prints 600 * 1000 /
            // 30000 = 20 per second. The window then restarts while the total keeps counting.
            if((timeCur - timeMessageStart30sec) > (30L * 1000)){
                System.out.println("--- idpSessionOnMessage :"+
                                    "\n cid  = "+getId()+
                                    "\n Count all message = "+countMessageAll+
                                    "\n Count per second = "+ (((double)(countMessage30sec)*1000) / (double)(System.currentTimeMillis() - timeMessageStart30sec)));
                countMessage30sec = 0;
                timeMessageStart30sec = System.currentTimeMillis();
            }
            }
        }
        catch(Throwable th){
            // Errors while building the message or during the retry delivery end here, and false
            // tells the caller the record was not accepted.
            LOGGER.log(Level.SEVERE, "---- InHttpServerConnector.idpSessionOnMessage() err :\n cid  = "+getId()+"\n sid  = "+xSession.getSid()+"\n imei = "+xSession.getImei()+"\n thrpw  = "+th);
            return false;
        }

        // Reached only when onMessages returned normally, on the first try or on the retry.
        return  true;
    }

    /*
    * Класс сессии
    * */
    public class XSession{

        /**
         * Mutable session record. idpSessionGetOrOpen sets every field before storing it, and
         * later lookups change only lastActivTime.
         */
        String sid;
        Long imei;
        String firmware;
        /**
         * Epoch milliseconds from Date.getTime, compared with NOT_ACTIV_TIME_INTERVAL in
         * checkTimeout.
         */
        Long lastActivTime;

        public XSession(){
        }

        public String getSid() {
            return sid;
        }
        public void setSid(String sid) {
            this.sid = sid;
        }
        public Long getImei() {
            return imei;
        }
        public void setImei(Long imei) {
            this.imei = imei;
        }
        public String getFirmware() {
            return firmware;
        }
        public void setFirmware(String firmware) {
            this.firmware = firmware;
        }
        public Long getLastActivTime() {
            return lastActivTime;
        }
        public void setLastActivTime(Long lastActivTime) {
            this.lastActivTime = lastActivTime;
        }
    }
}
