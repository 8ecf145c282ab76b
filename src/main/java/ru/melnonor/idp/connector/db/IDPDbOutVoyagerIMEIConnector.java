/*
 * Writes batches of device history messages into a relational database over pooled plain JDBC
 * connections, with one transaction per batch. consumeMessages checks the connector state and
 * counts the batch as in use, then consumeMessagesInternal keeps only two payload kinds and drops
 * messages whose object id has no obj row. It sorts the rest by record id, turns contact events
 * into Sgn rows and sends each item to saveSgn, saveRecord or saveCanRecord, saving nothing for
 * devices that fail the white-list check. Every save path inserts its rows and then updates the
 * obj row on the same connection. The JDBC helpers rethrow failures as RuntimeException, so one
 * bad row rolls back the whole batch.
 */
package ru.melnonor.idp.connector.db;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.CanRecordParameter;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.dbcontroller.entities.RecordParameter;
import ru.melnonor.dbcontroller.entities.Sgn;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.IDPMessageWrapper;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.AcidEncoder;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPAcidTranslator;

/**
 * Produce to database GR, data from IMEI protocol.
 */
public class IDPDbOutVoyagerIMEIConnector extends IDPDbOutConnector {
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPDbOutVoyagerIMEIConnector");
    /**
     * Created on first use by getEntityManagerGr and set back to null in stop; the save methods
     * use it only to reach PacketDump rows for IMEI and firmware.
     */
    private EntityManager em_gr;
    /**
     * This is the same handler object passed to the superclass, cast once here so white-list
     * checks and loading are available; the constructor throws ClassCastException for any other
     * handler type.
     */
    private final IDPOutboundMessageHandler outHandler;
    
    /**
     * When true, the account code instead of the oid picks the obj row in every step: the id list,
     * the obj filter, the Sgn object id and both record save paths. Nothing shown sets it to true;
     * as a protected field it can be changed by subclasses or same-package code.
     */
    protected boolean useAccountCode = false;

    public IDPDbOutVoyagerIMEIConnector(IDPMessageHandler handler, int id, String name, boolean outbound) {
        super(handler, id, name, outbound);
        // The cast runs after super(...), so the superclass has already received the handler when
        // a wrong type fails here.
        outHandler = (IDPOutboundMessageHandler) handler;
    }

    @Override
    protected String getPUNameGr() {
        // Overrides the superclass hook that names the gr persistence unit.
        return "ru.melnonor.idp_PU";
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        // A return of 0 tells the caller that nothing from the list was consumed.
        if (!isStarted() || isStopping()) return 0;
        // The in-use counter goes up before the work and down in finally, so it counts batches in
        // flight even when one throws.
        dbInUse.incrementAndGet();
        try {
            return consumeMessagesInternal(list, rp, tt);
        } catch (Exception e) {
            logger.log(Level.WARNING, null, e);
            return 0;
        } finally {
            dbInUse.decrementAndGet();
        }
    }

    /**
     * Returns list.length when the batch was written, or when no message carries a supported
     * payload. Returns 0 when no connection is available or any write fails; in that case nothing
     * from the batch stays in the database.
     */
    public int consumeMessagesInternal(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        try {
            // This is a mutable holder, because the forEach lambda cannot assign a local variable;
            // it ends up holding the last message the loop reached.
            IDPMessageWrapper lastMessage = new IDPMessageWrapper();
            if (!isStarted() && isStopping()) {
                return 0;
            }
            // A null return means the pool was empty and opening a new connection failed; no
            // transaction has started yet, so returning 0 is enough.
            Connection conn = vrJdbcGetConnection();
            if (conn == null) {
                return 0;
            }
            try {
                // Auto-commit is turned off so all inserts and obj updates of the batch commit or
                // roll back together.
                conn.setAutoCommit(false);

                // Holds messages whose IMEI fails the white-list check. The filter still keeps
                // them, so their ids are looked up and they can become lastMessage, but forEach
                // saves nothing for them.
                HashSet<IDPMessage> setMessageWL = new HashSet<>();
                // A Supplier is used because a Stream can be consumed only once. Each s.get() runs
                // the filter again, so checkWhiteList is called twice per message; adding the same
                // message to the HashSet a second time changes nothing.
                Supplier<Stream<IDPMessage>> s = () -> Stream.of(list)
                        .filter(m -> {
                            // Messages without a payload are dropped, and so are payloads of any
                            // other type (the final else).
                            if (null == m.getPayload()) {
                                return false;
                            }
                            if (m.getPayload() instanceof ContactHistoryRec) {
                                ContactHistoryRec rec = (ContactHistoryRec) m.getPayload();
                                if (!outHandler.checkWhiteList(rec.imei)) {
                                    setMessageWL.add(m);
                                }
                                return true;
                            } else if (m.getPayload() instanceof IDPVoyagerHistoryRec) {
                                IDPVoyagerHistoryRec rec = (IDPVoyagerHistoryRec) m.getPayload();
                                if (!outHandler.checkWhiteList(rec.getImei())) {
                                    setMessageWL.add(m);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        });
                // Collects the distinct object ids of the batch, taken from the account code or
                // the oid as useAccountCode selects. For example, messages with oids 7, 7 and 9
                // give [7, 9].
                List<Long> oids = s.get()
                        .map(m -> {
                            if (m.getPayload() instanceof ContactHistoryRec) {
                                if (useAccountCode) {
                                    return (long)((ContactHistoryRec) m.getPayload()).accountCode;
                                } else {
                                    return ((ContactHistoryRec) m.getPayload()).oid;
                                }
                            } else {
                                if (useAccountCode) {
                                    return ((IDPVoyagerHistoryRec) m.getPayload()).getAccountCode();
                                } else {
                                    return ((IDPVoyagerHistoryRec) m.getPayload()).getOid();
                                }
                            }
                        })
                        .distinct()
                        .collect(Collectors.toList());

                // vrJdbcReadObjList cannot build its IN list from an empty list, so this path
                // returns the connection to the pool and reports the whole list as consumed
                // without writing anything.
                if (oids.isEmpty()) {
                    vrJdbcPutConnection(conn);
                    return list.length;
                }

                // Only ids that exist in the obj table come back; messages for any other id are
                // filtered out below.
                List<Integer> l = vrJdbcReadObjList(conn, oids);
                
                // One translator is built per batch from the table passed in, so every contact
                // record in the batch uses the same rules.
                IDPAcidTranslator translator = new IDPAcidTranslator(tt);
                
                s.get()
                        .filter(m -> {
                            long loid = 0L;
                            if (m.getPayload() instanceof ContactHistoryRec) {
                                if (useAccountCode) {
                                    loid = ((ContactHistoryRec) m.getPayload()).accountCode;
                                } else {
                                    loid = ((ContactHistoryRec) m.getPayload()).oid;
                                }
                            } else {
                                if (useAccountCode) {
                                    loid = ((IDPVoyagerHistoryRec) m.getPayload()).getAccountCode();
                                } else {
                                    loid = ((IDPVoyagerHistoryRec) m.getPayload()).getOid();
                                }
                            }
                            // The id is narrowed to int because l holds Integer values, and
                            // contains on an Integer list never matches a boxed Long.
                            int oid = new Long(loid).intValue();
                            return l.contains(oid);
                        })
                        .sorted((m1, m2) -> {
                            Long r1 = m1.getPayload() instanceof ContactHistoryRec ? ((ContactHistoryRec) m1.getPayload()).id : new Long(((int) ((IDPVoyagerHistoryRec) m1.getPayload()).get(4)));
                            Long r2 = m2.getPayload() instanceof ContactHistoryRec ? ((ContactHistoryRec) m2.getPayload()).id : new Long(((int) ((IDPVoyagerHistoryRec) m2.getPayload()).get(4)));
                            return r1.compareTo(r2);
                        })
                        .map(m -> {
                            if (m.getPayload() instanceof ContactHistoryRec) {
                                ContactHistoryRec r = (ContactHistoryRec) m.getPayload();

                                // A null result means no translation rule applies, and the record
                                // is kept as received.
                                AcidEncoder.AcidCode acid = translator.translate(r.eventCode, r.alarm);
                                if (null != acid) {
                                    if (acid.drop) {
                                        logger.log(Level.INFO, "{0}: drop message by translation: {1}", new Object[]{toString(), r.toAcid(false)});
                                        // Mapping to null removes the message from saving; forEach
                                        // skips null items, so a dropped message never becomes
                                        // lastMessage.
                                        return null;
                                    }
                                    // Changes go into a new instance, so the payload held by the
                                    // message object is left untouched.
                                    r = new ContactHistoryRec(r);
                                    r.eventCode = acid.code;
                                    r.alarm = acid.alarm;
                                }
                                Sgn sgn = new Sgn();
                                if (useAccountCode) {
                                    sgn.setIdObj(new Long(r.accountCode).intValue());
                                } else {
                                    sgn.setIdObj(new Long(r.oid).intValue());
                                }
                                // The message id is built in one of two ways. With mflag set, the
                                // event code is used as it is. Otherwise it is eventCode times 10,
                                // plus 1 for an alarm or 3 for a restore. For example, event 130
                                // gives 1301 as an alarm and 1303 as a restore.
                                if (r.mflag) {
                                    sgn.setIdMes(r.eventCode);
                                } else {
                                    sgn.setIdMes(r.eventCode * 10 + (r.alarm ? 1 : 3));
                                }
                                // If no receive time was recorded, the time of processing is used
                                // instead.
                                sgn.setSdate(null == r.receiveDate ? new Date() : r.receiveDate);
                                sgn.setRealDate(r.date);
                                sgn.setStr1(r.toAcid(true));
                                sgn.setStr2(recToSurgard(r));
                                sgn.setZona(r.zoneNum);
                                sgn.setRazdel(r.partitionNum);

                                // Tags the row with the producer id; a producer with id 5 gives
                                // "IDP-ID-5".
                                String comn = "IDP-ID-" + m.getProducer().getId();
                                sgn.setComn(comn);
                                sgn.setPhone(r.phone);
                                // The pair of row and message lets forEach choose the save path
                                // and keep track of the last message.
                                return new Object[] {sgn, m};
                            } else {
                                IDPVoyagerHistoryRec r = (IDPVoyagerHistoryRec) m.getPayload();
                                // Voyager records are not translated; they are converted when
                                // saved.
                                return new Object[] {r, m};
                            }
                        })
                        .forEach(obj -> {
                            // The state is checked again for each item, so a stop during the loop
                            // skips the remaining saves. What was already written is still
                            // committed, and the method still returns list.length.
                            if (!isStarted() || isStopping()) return;
                            if (null != obj) {
                                // This is set before the white-list check, so messages that were
                                // left unsaved also count toward the delivered position.
                                lastMessage.setMessage((IDPMessage) obj[1]);
                                if (!setMessageWL.contains((IDPMessage) obj[1])) {
                                    if (obj[0] instanceof Sgn) {
                                        saveSgn(conn, (Sgn) obj[0], (IDPMessage) obj[1]);
                                    } else {
                                        saveVoyagerRecord(conn, (IDPVoyagerHistoryRec) obj[0], (IDPMessage) obj[1]);
                                    }
                                }
                            }
                        });
                // The connection goes back to the pool only after a successful commit.
                conn.commit();
                vrJdbcPutConnection(conn);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "", e);
                // The consumption controller, if one is set, is told about the failure before the
                // rollback.
                if (getMessageConsumptionController() != null)
                    getMessageConsumptionController().onFail();
                try {
                    // The rollback undoes every insert and obj update of this batch. The
                    // connection is then closed and not returned to the pool, so the next batch
                    // gets a fresh one.
                    conn.rollback();
                    logger.info("--- vrJdbc - Roolback connection: " + conn);
                } catch (Exception e2) {
                } finally {
                    // сбросим соединение
                    try {
                        conn.close();
                        logger.info("--- vrJdbc - Close connection: " + conn);
                    } catch (Exception e4) {
                    }
                }
                // A return of 0 lets the caller treat the whole batch as not consumed.
                return 0; // посылка данных не удалась, выйти
            }
            // Only the last reached message is acknowledged, in a new transaction, after the JDBC
            // work has been committed. A failure here reaches the catch in consumeMessages.
            if (null != lastMessage.getMessage())
                super.getHandler().onDeliveredInNewTransaction(this, lastMessage.getMessage());
        } finally {
            // The EntityManager is cleared after every batch, so PacketDump references loaded by
            // the save methods do not pile up in its context.
            getEntityManagerGr().clear();
        }
        return list.length;
    }

    /**
     * The EntityManager is created lazily from emf_gr and the same instance is reused until stop
     * sets the field to null.
     */
    protected EntityManager getEntityManagerGr() {
        if (em_gr == null) {
            em_gr = emf_gr.createEntityManager();
        }
        return em_gr;
    }

    /**
     * Builds the text stored in STR2: a fixed prefix, then oidToString, E for an alarm or R for a
     * restore, then event, partition and zone codes zero-padded to 3, 2 and 3 digits. For example,
     * oid text "1234", an alarm, event 130, partition 1 and zone 5 give "5011 181234E13001005".
     * Padding never cuts off digits, so event 1234 stays four digits long.
     */
    public static String recToSurgard(ContactHistoryRec rec) {
        StringBuilder sb = new StringBuilder("5011 18")
                .append(rec.oidToString())
                .append(rec.alarm ? "E" : "R")
                .append(String.format("%03d", rec.eventCode))
                .append(String.format("%02d", rec.partitionNum))
                .append(String.format("%03d", rec.zoneNum));

        return sb.toString();
    }

    @Override
    public void start() throws IDPConnectorException {
        super.start();
        // The white list is loaded after the superclass start; the null source is passed on to the
        // handler.
        readWhiteList(null);
    }

    @Override
    public void stop() throws IDPConnectorException {
        // The superclass is stopped first, and only then is the local EntityManager closed.
        super.stop();
        if ((em_gr != null) && em_gr.isOpen()) {
            em_gr.close();
        }
        // super.stop() closed the factory, so isOpen() is false already: clear the field anyway,
        // or a restarted connector keeps the closed EntityManager.
        em_gr = null;
    }

    /**
     * A CAN id of zero or below sends the record to the plain records table; a positive one sends
     * it to can_records.
     */
    private void saveVoyagerRecord(Connection conn, IDPVoyagerHistoryRec vr, IDPMessage message) {
        /**
         * Check, can this record intended for CAN or not.
         */
        if (vr.getCanId() <= 0) {
            saveRecord(conn, vr, message);
        } else {
            saveCanRecord(conn, vr, message);
        }
    }

    protected boolean doSaveIMEI() {
        // The result is fixed at true here; a subclass can override it.
        return true;
    }

    @Override
    public void readWhiteList(Map<String, Object> source) {
        // Loading is delegated to the outbound handler, which receives this connector along with
        // the source map.
        outHandler.readWhiteList(this, source);
    }

    @Override
    public boolean isWhiteList() {
        // Reports this connector as one that uses a white list.
        return true;
    }

    /**
     * Inserts the signal row, then sets D_ONLINE and POINT_DATE on its obj row to the current
     * time. When the message has an id, the update also writes the IMEI and firmware of the device
     * session.
     */
    public void saveSgn(Connection conn, Sgn sgn, IDPMessage message) {
        vrJdbcSaveSgn(conn, sgn);
        Integer idObj = sgn.getIdObj();
        
        Map<String, Object> mapUpdateObj = new HashMap<>();
        Date d = new Date();
        mapUpdateObj.put("D_ONLINE", d);
        mapUpdateObj.put("POINT_DATE", d);
        
        // A message without an id has no packet dump, so only the two dates are updated.
        boolean store = null != message.getId();
        if (store) {
            // getReference returns a lazy reference, and the row is loaded when getSession is
            // called. Under JPA, a missing row then raises EntityNotFoundException, which rolls
            // back the batch.
            PacketDump pd = getEntityManagerGr().getReference(PacketDump.class, message.getId());
            Obj o2 = pd.getSession().getImei();
            // The IMEI is stored in the obj table as text, so it is converted with toString.
            String imei = null == o2.getImei() ? null : o2.getImei().toString();
            String firmware = o2.getFirmware();
            if (imei != null)
                mapUpdateObj.put("imei", imei);
            if (null != firmware)
                mapUpdateObj.put("S30", firmware);
        }

        vrJdbcUpateObj(conn, idObj, mapUpdateObj);
    }

    private void saveRecord(Connection conn, IDPVoyagerHistoryRec vr, IDPMessage message) {
        // The long id is cast to int to match the obj table key.
        Integer idObj = (int)(useAccountCode ? vr.getAccountCode() : vr.getOid());
        // The obj columns written back at the end come from this object after both conversion
        // calls. The obj row therefore receives whatever those calls leave in it.
        ru.melnonor.dbcontroller.entities.Obj obj = vrJdbcReadObjPart(conn, idObj);

        Record rec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(obj, vr, false);
        // Keeps the rid below 65535; for example, 70000 becomes 4465 and 65535 becomes 0.
        rec.setRid(rec.getRid() % 65535);
        // Types 2 and 3 are stored as type 1, and every other type as type 2; for example, 3 gives
        // 1 and 0 gives 2.
        int recType = rec.getType();
        if (recType == 2 || recType == 3) {
            rec.setType(1);
        } else {
            rec.setType(2);
        }

        Map<String, Object> mapUpdateObj = new HashMap<>();
        // A second conversion, with the flag set to true, supplies the date used for D_ONLINE and
        // POINT_DATE.
        Record posRec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(obj, vr, true);
        mapUpdateObj.put("D_ONLINE", posRec.getDate());
        mapUpdateObj.put("POINT_DATE", posRec.getDate());

        // The record and its parameters are inserted only when the message has an id. Without one,
        // this method updates only the obj row.
        boolean store = null != message.getId();
        if (store) {
            PacketDump pd = getEntityManagerGr().getReference(PacketDump.class, message.getId());
            Obj o2 = pd.getSession().getImei();
            String imei = null == o2.getImei() ? null : o2.getImei().toString();
            String firmware = o2.getFirmware();
            if (imei != null)
                mapUpdateObj.put("imei", imei);
            if (null != firmware)
                mapUpdateObj.put("S30", firmware);

            // The generated key links the parameter rows to this record; if the driver returns no
            // key, recordId is null.
            Long recordId = vrJdbcSaveRecord(conn, rec);
            List<RecordParameter> params = BusinessModel.getInstance().makeParameters(recordId, vr);

            for (RecordParameter p : params) {
                // Each parameter goes through vrJdbcSaveRecordParameter, which skips ids that are
                // not in plist.
                vrJdbcSaveRecordParameter(conn, recordId, p);
            }
        }
        
        // These values are written back as they stand in obj, unchanged by this method.
        mapUpdateObj.put("LAT", obj.getLat());
        mapUpdateObj.put("LON", obj.getLon());
        mapUpdateObj.put("SPD", obj.getSpd());
        mapUpdateObj.put("G1", obj.getG1());
        mapUpdateObj.put("G2", obj.getG2());
        mapUpdateObj.put("G3", obj.getG3());
        mapUpdateObj.put("G4", obj.getG4());
        mapUpdateObj.put("G5", obj.getG5());
        mapUpdateObj.put("SH5", obj.getSh5());
        mapUpdateObj.put("SH6", obj.getSh6());
        mapUpdateObj.put("R1", obj.getR1());
        mapUpdateObj.put("R2", obj.getR2());
        mapUpdateObj.put("LOCAL_RID", obj.getLocalRid());
        mapUpdateObj.put("REMOTE_RID", obj.getRemoteRid());
        
        vrJdbcUpateObj(conn, idObj, mapUpdateObj);
    }

    /**
     * Follows the same steps as saveRecord, but uses the CAN conversions and writes to the
     * can_records and can_record_parameters tables.
     */
    private void saveCanRecord(Connection conn, IDPVoyagerHistoryRec vr, IDPMessage message) {
        Integer idObj = (int)(useAccountCode ? vr.getAccountCode() : vr.getOid());
        ru.melnonor.dbcontroller.entities.Obj obj = vrJdbcReadObjPart(conn, idObj);

        CanRecord rec = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(obj, vr, false);
        // The same rid reduction as in saveRecord applies; for example, 70000 becomes 4465.
        rec.setRid(rec.getRid() % 65535);
        int recType = rec.getType();
        // The same type mapping applies: 2 and 3 become 1, and everything else becomes 2.
        if (recType == 2 || recType == 3) {
            rec.setType(1);
        } else {
            rec.setType(2);
        }

        Map<String, Object> mapUpdateObj = new HashMap<>();
        CanRecord posRec = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(obj, vr, true);
        mapUpdateObj.put("D_ONLINE", posRec.getDate());
        mapUpdateObj.put("POINT_DATE", posRec.getDate());
        
        boolean store = null != message.getId();
        if (store) {
            PacketDump pd = getEntityManagerGr().getReference(PacketDump.class, message.getId());
            Obj o2 = pd.getSession().getImei();
            String imei = null == o2.getImei() ? null : o2.getImei().toString();
            String firmware = o2.getFirmware();
            if (imei != null)
                mapUpdateObj.put("imei", imei);
            if (null != firmware)
                mapUpdateObj.put("S30", firmware);

            // Both CAN inserts happen only for messages with an id, just as in saveRecord.
            Long recordId = vrJdbcSaveCanRecord(conn, rec);
            List<CanRecordParameter> params = BusinessModel.getInstance().makeCanParameters(recordId, vr);
            for (CanRecordParameter p : params) {
                vrJdbcSaveCanRecordParameter(conn, recordId, p);
            }
        }
        
        mapUpdateObj.put("LAT", obj.getLat());
        mapUpdateObj.put("LON", obj.getLon());
        mapUpdateObj.put("SPD", obj.getSpd());
        mapUpdateObj.put("G1", obj.getG1());
        mapUpdateObj.put("G2", obj.getG2());
        mapUpdateObj.put("G3", obj.getG3());
        mapUpdateObj.put("G4", obj.getG4());
        mapUpdateObj.put("G5", obj.getG5());
        mapUpdateObj.put("SH5", obj.getSh5());
        mapUpdateObj.put("SH6", obj.getSh6());
        mapUpdateObj.put("R1", obj.getR1());
        mapUpdateObj.put("R2", obj.getR2());
        mapUpdateObj.put("LOCAL_RID", obj.getLocalRid());
        mapUpdateObj.put("REMOTE_RID", obj.getRemoteRid());
        
        vrJdbcUpateObj(conn, idObj, mapUpdateObj);
    }
    /**
     * Takes the first pooled connection. If taking one fails, if it is closed, or if isClosed
     * itself throws, a new connection is opened with the url, user and password from props. If
     * opening also fails, the error is logged and null is returned.
     */
    private Connection vrJdbcGetConnection (){
        Connection conn = null;
        try {
            // Any failure to take from the pool, such as an empty list, is ignored; conn stays
            // null and a new connection is opened.
            conn = vrJdbcConnectionList.remove(0);
        } catch (Exception ex1){}
        try {
            if (conn != null && conn.isClosed())
                conn = null;
        } catch (Exception ex){
            conn = null;
        }
        if (conn != null) return conn;
        try {
            conn = DriverManager.getConnection(props.get("javax.persistence.jdbc.url"), props.get("javax.persistence.jdbc.user"), props.get("javax.persistence.jdbc.password")); 
            logger.info("--- vrJdbc - Create jdbc connection. connection: " + conn);
        } catch (Exception ex){
            logger.info("--- vrJdbc - Err Create jdbc connection. ex: " + ex);
        }
        return conn;
    }
    /**
     * remove(0) takes connections from the front and this adds them at the end, so the pool is
     * used in first-in, first-out order.
     */
    private void vrJdbcPutConnection (Connection conn){
        vrJdbcConnectionList.add(conn);        
    }
    /**
     * Builds the INSERT with the values written straight into the SQL text. The date is inserted
     * as the quoted Timestamp.toString form, yyyy-mm-dd hh:mm:ss.f. Returns the generated key, or
     * null if there is none.
     */
    private Long vrJdbcSaveRecord (Connection conn, Record rec){
        Long recordId = null;
        String sql = "INSERT INTO records(ID_OBJ, REC_DATE, RID, REC_TYPE, LAT, LON, SPD, POWER, D1, D2, D3, D4, D5, D6, AN1, AN2, CAR_POWER)  VALUES  (  "
                + rec.getOwnerID() + ",  '" + new Timestamp(rec.getDate().getTime()) + "',  " + rec.getRid() + ",  " + rec.getType() + ",  " + rec.getLat() + ",  "
                + rec.getLon() + ",  " + rec.getSpeed() + ",  " + rec.getPower() + ",  " + rec.getD1() + ",  " + rec.getD2() + ",  " + rec.getD3() + ",  " + rec.getD4() + ",  "
                + rec.getD5() + ",  " + rec.getD6() + ",  " + rec.getAn1() + ",  " + rec.getAn2() + ",  " + rec.getCarPower() + "  )";
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        recordId = rs.getLong(1);
                    }
                } 
            } 
        } catch (Exception ex){
            logger.info("--- vrJdbc - SaveRecord: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return recordId;
    }
    /**
     * A null plist saves every parameter; otherwise only parameter ids listed in plist are saved.
     * The value bytes are bound as a Blob through the single placeholder.
     */
    private void vrJdbcSaveRecordParameter (Connection conn, Long recordId, RecordParameter prm){
        Integer parameterId = prm.getRecordParameterPK().getParameterId();
        if (plist != null && !plist.contains(parameterId)) return;
        String sql = "INSERT INTO record_parameters(record_id, parameter_id, val_type, val)  VALUES  (  "
                + recordId + ",  " + parameterId + ",  " + prm.getValType() + ",  ?  )";
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                // The Blob is created on the same connection and freed in finally, even when the
                // insert fails.
                Blob blob = conn.createBlob();
                try {
                    blob.setBytes(1, prm.getVal());
                    pstmt.setBlob(1, blob);
                    pstmt.executeUpdate();
                } finally {
                    blob.free();
                }
            } 
        } catch (Exception ex){
            logger.info("--- vrJdbc - SaveRecordParameter: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }    
    /**
     * Builds the CAN INSERT the same way as vrJdbcSaveRecord: the values go straight into the SQL
     * text, and the generated key, or null, is returned.
     */
    private Long vrJdbcSaveCanRecord (Connection conn, CanRecord rec){
        Long recordId = null;
        String sql = "INSERT INTO can_records(ID_OBJ, REC_DATE, RID, REC_TYPE, LAT, LON, SPD, POWER, D1, D2, D3, D4, D5, D6, VEHICLE_P, FUEL_LEVEL, FUEL_RATE, E_SPEED, E_HOURS, VEHICLE_D, AXLE_W, E_TEMP, ID_PRM1, VALUE_PRM1, ID_PRM2, VALUE_PRM2, ID_PRM3, VALUE_PRM3, ID_PRM4, VALUE_PRM4, ID_PRM5, VALUE_PRM5, ID_PRM6, VALUE_PRM6, AXLE_NUMBER, FUEL_LITRES, FUEL_SUMM, PERIMETR, TRANSMISSION, ENGINE_REGIMS, SERVICE_DISTANCE)  VALUES  (  "
                + rec.getOwnerID() + ",  '" + new Timestamp(rec.getDate().getTime()) + "',  " + rec.getRid() + ",  " + rec.getType() + ",  " + rec.getLat() + ",  " + rec.getLon() + ",  "
                + rec.getSpeed() + ",  " + rec.getPower() + ",  " + rec.getD1() + ",  " + rec.getD2() + ",  " + rec.getD3() + ",  " + rec.getD4() + ",  "
                + rec.getD5() + ",  " + rec.getD6() + ",  " + rec.getVehicleP() + ",  " + rec.getFuelLevel() + ",  " + rec.getFuelRate() + ",  "
                + rec.getESpeed() + ",  " + rec.getEHours() + ",  " + rec.getVehicleD() + ",  " + rec.getAxleW() + ",  " + rec.getETemp() + ",  "
                + rec.getIdPrm1() + ",  " + rec.getValuePrm1() + ",  " + rec.getIdPrm2() + ",  " + rec.getValuePrm2() + ",  " + rec.getIdPrm3() + ",  "
                + rec.getValuePrm3() + ",  " + rec.getIdPrm4() + ",  " + rec.getValuePrm4() + ",  " + rec.getIdPrm5() + ",  " + rec.getValuePrm5() + ",  "
                + rec.getIdPrm6() + ",  " + rec.getValuePrm6() + ",  " + rec.getAxleNumber() + ",  " + rec.getFuelLitres() + ",  " + rec.getFuelSumm() + ",  "
                + rec.getPerimetr() + ",  " + rec.getTransmission() + ",  " + rec.getEngineRegims() + ",  " + rec.getServiceDistance() + "  )";
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        recordId = rs.getLong(1);
                    }
                }
            }
        } catch (Exception ex){
            logger.info("--- vrJdbc - SaveCanRecord: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return recordId;
    }
    /**
     * Applies the same plist rule and Blob binding as vrJdbcSaveRecordParameter, but writes to
     * can_record_parameters.
     */
    private void vrJdbcSaveCanRecordParameter (Connection conn, Long recordId, CanRecordParameter prm){
        Integer parameterId = prm.getCanRecordParameterPK().getParameterId();
        if (plist != null && !plist.contains(parameterId)) return;
        String sql = "INSERT INTO can_record_parameters(record_id, parameter_id, val_type, val)  VALUES  (  "
                + recordId + ",  " + parameterId + ",  " + prm.getValType() + ",  ?  )";
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                Blob blob = conn.createBlob();
                try {
                    blob.setBytes(1, prm.getVal());
                    pstmt.setBlob(1, blob);
                    pstmt.executeUpdate();
                } finally {
                    blob.free();
                }
            }
        } catch (Exception ex){
            logger.info("--- vrJdbc - SaveCanRecordParameter: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }    
    /**
     * Binds all 20 columns by position, so the order of the setter calls below must match the
     * column list. Nullable integer fields are bound as SQL NULL. Returns the generated key, or
     * null.
     */
    private Long vrJdbcSaveSgn (Connection conn, Sgn sgn){
        Long sgnId = null;
        String sql = "INSERT INTO sgn (COMN,  ID_MES, ID_OBJ, ID_POD, ID_PPL, ID_PR, ID_ZON,  LINEN, PHONE, PRIM, RAZDEL, REAL_DATE,  RECEIVERN, RID, SDATE, STR1, STR2, XUSER, ZONA, ID_SGN)  VALUES ( ?, ?,?,?,?,?,?, ?,?,?,?, ?, ?,?, ?, ?,?,?,?, ? )";
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // The counter is incremented before each bind, so it runs through positions 1 to
                // 20 in column order.
                int nprm = 0;
                nprm += 1; pstmt.setString(nprm, sgn.getComn());
                if (sgn.getIdMes() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getIdMes());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getIdObj() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getIdObj());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getIdPod() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getIdPod());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getIdPpl() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getIdPpl());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getIdPr() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getIdPr());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getIdZon() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getIdZon());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getLinen() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getLinen());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                // PHONE and PRIM are bound with setString, which passes null values through as SQL
                // NULL.
                nprm += 1; pstmt.setString(nprm, sgn.getPhone());
                nprm += 1; pstmt.setString(nprm, sgn.getPrim());
                if (sgn.getRazdel() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getRazdel());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                // The dates are converted to Timestamp; a null date is bound as null.
                nprm += 1; pstmt.setTimestamp(nprm, sgn.getRealDate() != null ? new Timestamp((sgn.getRealDate()).getTime()) : null);
                if (sgn.getReceivern() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getReceivern());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                if (sgn.getRid() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getRid());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                nprm += 1; pstmt.setTimestamp(nprm, sgn.getSdate() != null ? new Timestamp((sgn.getSdate()).getTime()) : null);
                nprm += 1; pstmt.setString(nprm, sgn.getStr1());
                nprm += 1; pstmt.setString(nprm, sgn.getStr2());
                nprm += 1; pstmt.setString(nprm, sgn.getXuser());
                if (sgn.getZona() != null) {
                    nprm += 1; pstmt.setInt(nprm, sgn.getZona());
                } else {
                    nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                }
                // ID_SGN is the last placeholder, matching its place at the end of the column
                // list.
                nprm += 1; pstmt.setInt(nprm, sgn.getIdSgn());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        sgnId = rs.getLong(1);
                    }
                }
            }
        } catch (Exception ex){
            logger.info("--- vrJdbc - SaveSgn: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return sgnId;
    }    
    /**
     * Builds an IN list from the ids and returns those found in obj. For example, [7, 9] gives
     * "select ID from obj where ID in (7, 9)". The list must not be empty, because get(0) is read
     * first; the caller checks this.
     */
    private List<Integer> vrJdbcReadObjList (Connection conn, List<Long> idObjListIn){
        List<Integer> idObjList = new ArrayList<>();
        String ids = "(" + idObjListIn.get(0);
        for (int i = 1; i < idObjListIn.size(); i++) {
            ids += ", " + idObjListIn.get(i);
        }
        ids += ")";
        String sql = "select ID from obj where ID in " + ids;
        try {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet res = stmt.executeQuery(sql)) {
                    while (res.next()) {
                        idObjList.add(res.getInt("ID"));
                    }
                }
            }
        } catch (Exception ex){
            logger.info("--- vrJdbc - ReadObjList: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return idObjList;
    }
    /**
     * Returns an Obj with only the id set when no row matches. For SQL NULL, JDBC getInt and
     * getDouble return 0, so null numeric columns come back as 0.
     */
    private ru.melnonor.dbcontroller.entities.Obj vrJdbcReadObjPart (Connection conn, Integer idObj){
        ru.melnonor.dbcontroller.entities.Obj obj = new ru.melnonor.dbcontroller.entities.Obj();
        obj.setId(idObj);
        String sql = "select * from obj where ID = " + idObj;
        try {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet res = stmt.executeQuery(sql)) {
                    if (res.next()) {
                        obj.setDOnline((res.getTimestamp("D_ONLINE") != null) ? new Date(res.getTimestamp("D_ONLINE").getTime()) : null);
                        obj.setPointDate((res.getTimestamp("POINT_DATE") != null) ? new Date(res.getTimestamp("POINT_DATE").getTime()) : null);
                        obj.setS30(res.getString("S30"));
                        obj.setImei(res.getString("imei"));
                        obj.setLat(res.getDouble("LAT"));
                        obj.setLon(res.getDouble("LON"));
                        obj.setSpd(res.getDouble("SPD"));
                        obj.setG1(res.getInt("G1"));
                        obj.setG2(res.getInt("G2"));
                        obj.setG3(res.getInt("G3"));
                        obj.setG4(res.getInt("G4"));
                        obj.setG5(res.getInt("G5"));
                        obj.setSh5(res.getInt("SH5"));
                        obj.setSh6(res.getInt("SH6"));
                        obj.setR1(res.getInt("R1"));
                        obj.setR2(res.getInt("R2"));
                        obj.setLocalRid(res.getInt("LOCAL_RID"));
                        obj.setRemoteRid(res.getInt("REMOTE_RID"));
                    }
                }
            }
        } catch (Exception ex){
            logger.info("--- vrJdbc - ReadObjPart: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return obj;
    }
    /**
     * Builds the SET clause in one pass over the keys and binds the values in a second pass. The
     * map does not change between the two passes, so both iterate in the same order and the
     * placeholders line up. For example, a map with D_ONLINE and POINT_DATE for id 7 gives "UPDATE
     * obj SET D_ONLINE=?,POINT_DATE=? WHERE ID=7", in HashMap order.
     */
    private void vrJdbcUpateObj (Connection conn, Integer idObj, Map<String, Object> mapUpdate){
        int npos = 0;
        String sql = "UPDATE obj SET ";
        for (String key : mapUpdate.keySet()) {
            npos += 1;
            if (npos > 1) {
                sql += ",";
            }
            // Keys are matched ignoring case, against a fixed set of column names.
            if (key.equalsIgnoreCase("D_ONLINE")) {
                sql += "D_ONLINE=?";
            } else if (key.equalsIgnoreCase("POINT_DATE")) {
                sql += "POINT_DATE=?";
            } else if (key.equalsIgnoreCase("S30")) {
                sql += "S30=?";
            } else if (key.equalsIgnoreCase("imei")) {
                sql += "imei=?";
            } else if (key.equalsIgnoreCase("LAT")) {
                sql += "LAT=?";
            } else if (key.equalsIgnoreCase("LON")) {
                sql += "LON=?";
            } else if (key.equalsIgnoreCase("SPD")) {
                sql += "SPD=?";
            } else if (key.equalsIgnoreCase("G1")) {
                sql += "G1=?";
            } else if (key.equalsIgnoreCase("G2")) {
                sql += "G2=?";
            } else if (key.equalsIgnoreCase("G3")) {
                sql += "G3=?";
            } else if (key.equalsIgnoreCase("G4")) {
                sql += "G4=?";
            } else if (key.equalsIgnoreCase("G5")) {
                sql += "G5=?";
            } else if (key.equalsIgnoreCase("SH5")) {
                sql += "SH5=?";
            } else if (key.equalsIgnoreCase("SH6")) {
                sql += "SH6=?";
            } else if (key.equalsIgnoreCase("R1")) {
                sql += "R1=?";
            } else if (key.equalsIgnoreCase("R2")) {
                sql += "R2=?";
            } else if (key.equalsIgnoreCase("LOCAL_RID")) {
                sql += "LOCAL_RID=?";
            } else if (key.equalsIgnoreCase("REMOTE_RID")) {
                sql += "REMOTE_RID=?";
            }
        }
        sql += " WHERE ID=" + idObj;
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                int nprm = 0;
                // The same keys are visited in the same order as in the first pass, with one bind
                // for each matched key.
                for (String key : mapUpdate.keySet()) {
                    Object val = mapUpdate.get(key);
                    if (key.equalsIgnoreCase("D_ONLINE")) {
                        // Date values are converted to Timestamp; a null value is bound as null.
                        nprm += 1; pstmt.setTimestamp(nprm, (val != null) ? new Timestamp(((Date)val).getTime()) : null);
                    } else if (key.equalsIgnoreCase("POINT_DATE")) {
                        nprm += 1; pstmt.setTimestamp(nprm, (val != null) ? new Timestamp(((Date)val).getTime()) : null);
                    } else if (key.equalsIgnoreCase("S30")) {
                        nprm += 1; pstmt.setString(nprm, (String)val);
                    } else if (key.equalsIgnoreCase("imei")) {
                        nprm += 1; pstmt.setString(nprm, (String)val);
                    } else if (key.equalsIgnoreCase("LAT")) {
                        // The casts require each value type to fit its column: Double for LAT, LON
                        // and SPD, Integer for the G, SH, R and RID columns, String for S30 and
                        // imei, and Date for the two date columns.
                        if (val != null) {
                            nprm += 1; pstmt.setDouble(nprm, (Double)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.DOUBLE);
                        }
                    } else if (key.equalsIgnoreCase("LON")) {
                        if (val != null) {
                            nprm += 1; pstmt.setDouble(nprm, (Double)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.DOUBLE);
                        }
                    } else if (key.equalsIgnoreCase("SPD")) {
                        if (val != null) {
                            nprm += 1; pstmt.setDouble(nprm, (Double)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.DOUBLE);
                        }
                    } else if (key.equalsIgnoreCase("G1")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("G2")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("G3")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("G4")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("G5")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("SH5")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("SH6")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("R1")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("R2")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("LOCAL_RID")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    } else if (key.equalsIgnoreCase("REMOTE_RID")) {
                        if (val != null) {
                            nprm += 1; pstmt.setInt(nprm, (Integer)val);
                        } else {
                            nprm += 1; pstmt.setNull(nprm, Types.INTEGER);
                        }
                    }
                }
                // The update changes only the row whose ID matches; if no row has that ID, no row
                // changes and no error is raised.
                pstmt.executeUpdate();
            }
        } catch (Exception ex){
            logger.info("--- vrJdbc - UpdateObj: ex = " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

}
