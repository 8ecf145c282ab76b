/*
 * Persists a batch of inbound messages for an existing device session. Each payload is
 * Java-serialized into a PacketDump, and the dumps are saved together. Then a DumpInfo per message
 * records its id, imei, device timestamp and a type code. The ids and receive dates are also set
 * on the passed messages before the caller queues them.
 */
package ru.melnonor.idp.protocol.contact5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.IDPNoDbSessionException;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.entities.Session;
import ru.melnonor.idp.facades.PacketDumpFacade;
import ru.melnonor.idp.facades.SessionFacade;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;

@LocalBean
@Stateless(name = "IDPMessageStorageHelperBean")
public class IDPMessageStorageHelperBean {

    private final static Logger logger = Logger.getLogger(IDPMessageStorageHelperBean.class.getName());

    @EJB
    private SessionFacade sessionFacade;

    @EJB
    private PacketDumpFacade packetDumpFacade;

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void processMessages(String sid, Long imei, IDPMessage[] messages) throws IDPMessageHandlerException {
        // A missing session aborts the whole batch before anything is stored.
        Session session = sessionFacade.findReadOnly(sid);
        if (session == null) {
            logger.log(Level.SEVERE, "No session with id = {0} of device with IMEI = {1} exists in DB",
                    new Object[]{ sid, String.valueOf(imei)});
            throw new IDPNoDbSessionException("ERROR null session in onMessages");
        }

        PacketDump[] pds = new PacketDump[messages.length];
        for (int i = 0; i < messages.length; i++) {
            pds[i] = addMessage(messages[i], session);

        }
        // The dumps are saved in one call, and the ids copied into the messages below are read
        // from these dumps, so saving must come before the second loop.
        packetDumpFacade.saveAll(pds);

        List<PacketDump.DumpInfo> dumpInfos = new ArrayList<>();
        for (int i = 0; i < messages.length; i++) {
            IDPMessage message = messages[i];
            message.setId( pds[i].getId() );
            // The type code defaults to 10, with the current time as the device timestamp. A
            // ContactHistoryRec gives 0 and uses its own date unless that is null or the epoch. An
            // IDPVoyagerHistoryRec gives 1.
            int dumpType = 10;
            Date deviceTs = new Date(); // default value for not parsed packet
            if ( message.getPayload() instanceof ContactHistoryRec ) {
                dumpType = 0;
                if (((ContactHistoryRec)message.getPayload()).date != null && ((ContactHistoryRec)message.getPayload()).date.getTime() != 0) {
                    deviceTs = ((ContactHistoryRec)message.getPayload()).date;
                }
            } else if ( message.getPayload() instanceof IDPVoyagerHistoryRec ) {
                dumpType = 1;
                IDPVoyagerHistoryRec r = (IDPVoyagerHistoryRec) message.getPayload();
                // The account code is narrowed to int, and the record is converted only to read
                // its date. A canId of 0 or less selects the plain history conversion, and any
                // positive canId selects the CAN conversion.
                int accountCode = new Long(r.getAccountCode()).intValue();
                if (r.getCanId() <= 0) {
                    Record rec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(new Obj(accountCode), r, true);
                    deviceTs = rec.getDate();
                } else {
                    CanRecord rec = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(new Obj(accountCode), r, true);
                    deviceTs = rec.getDate();
                }
            }
            dumpInfos.add( new PacketDump.DumpInfo(message.getId(), imei, deviceTs, dumpType ) );
        }
        // The list is empty only when the batch itself was empty.
        if ( !dumpInfos.isEmpty() ) {
            packetDumpFacade.addDumpInfos( dumpInfos );
        }
    }

    private PacketDump addMessage(IDPMessage message, Session session)
            throws IDPMessageHandlerException {
        PacketDump pd = new PacketDump();
        // A serialization failure is rethrown as IDPMessageHandlerException, which ends
        // processMessages in its first loop, before any dump is saved.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream os = new ObjectOutputStream(baos)) {
                os.writeObject(message.getPayload());
                pd.setPayload(baos.toByteArray());
            }
        } catch (IOException ex) {
            throw new IDPMessageHandlerException("Unable to serialize message data", ex);
        }
        // One timestamp serves as both the dump time and the message's receive date, so the two
        // always match.
        Date receiveDate = new Date();
        pd.setDumpTs(receiveDate);
        pd.setSession(session);
        message.setReceiveDate(receiveDate);
        return pd;
    }
}
