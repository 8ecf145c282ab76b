/*
 * Feeds device history records to a GeoritmConnector. Live batches are cut down to voyager records
 * with key 1001 set to true plus every contact record, and the survivors go on to the base class.
 * A restore loop reads stored packet dumps from the database page by page. It drops dumps that
 * have no payload or whose presence flags are not 31, groups the rest by routing destination and
 * hands each group to the connector. History requests for registered IMEIs are answered from
 * helper-loaded records, and toRec turns a voyager record into a plain or CAN state record with
 * its parameters.
 */
package ru.melnonor.idp.controllers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.CanRecordParameter;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.dbcontroller.entities.ObjectStateRecord;
import ru.melnonor.dbcontroller.entities.ParameterStateRecord;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.dbcontroller.entities.RecordParameter;
import ru.melnonor.gr.connector.pdu.HistoryRequest;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.gr.GeoritmConnector;
import ru.melnonor.idp.connector.routing.RoutingDestination;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

public class GrMessageConsumptionController extends BaseMessageConsumptionController {

    /**
     * Running total of messages offered to consumeMessages, counted before filtering and read only
     * by the FINE log line.
     */
    private final AtomicInteger consumed = new AtomicInteger(0);
    /**
     * Page size for each database fetch during restore; a page smaller than this ends the loop.
     */
    private final int maxResults;

    public GrMessageConsumptionController(ConsumptionControllerHelperBean helper, IDPConnector connector, int maxResults) {
        super(helper, connector);
        this.maxResults = maxResults;
    }    

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        // While the connector is stopped nothing is counted or forwarded and zero is reported as
        // consumed.
        if (!((GeoritmConnector) getConnector()).isStarted()) {
            return 0;
        }
        LOGGER.log(Level.FINE, "grcc consumed: {0}", consumed.addAndGet(list.length));
        // A missing key 1001 counts as false. For example, of a voyager record with 1001=false, a
        // voyager record with 1001=true and a contact record, the first is dropped and two go on.
        IDPMessage[] passed = Stream.of(list).filter((im) -> {
            return (im.getPayload() instanceof IDPVoyagerHistoryRec && (Boolean) ((IDPVoyagerHistoryRec) im.getPayload()).getOrDefault(1001, false)) || (im.getPayload() instanceof ContactHistoryRec);
        }).collect(Collectors.toList()).toArray(new IDPMessage[0]);
        // When the filter leaves nothing, the base class is not called and zero is returned.
        return passed.length > 0 ? super.consumeMessages(passed, rp, tt) : 0;
    }

    public static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.GrMessageConsumptionController");

    /**
     * A CAN id of zero or less gives a plain Record with RecordParameter entries, and a positive
     * one gives a CanRecord with CanRecordParameter entries. The message id becomes the record id
     * (0 when absent), and parameters are built for the connector's parameter list. The payload
     * must be an IDPVoyagerHistoryRec, or the first cast throws ClassCastException.
     */
    final Function<IDPMessage, ObjectStateRecord> toRec = im -> {
        IDPVoyagerHistoryRec r = (IDPVoyagerHistoryRec) im.getPayload();
        // Long.intValue keeps only the low 32 bits, so account codes outside int range wrap.
        int accountCode = new Long(r.getAccountCode()).intValue();
        if (r.getCanId() <= 0) {
            Record rec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(new Obj(accountCode), r, true);
            rec.setID(Optional.ofNullable(im.getId()).orElse(0L));
            // Each element is cast to RecordParameter, so makeParameters must yield that type for
            // non-CAN records.
            List<ParameterStateRecord> pars = BusinessModel.getInstance().makeParameters(rec.getID(), r, ((GeoritmConnector) getConnector()).getPlist()).stream().map(p -> ((RecordParameter) p)).collect(Collectors.toList());
            rec.setParameters(pars);
            return rec;
        } else {
            CanRecord rec = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(new Obj(accountCode), r, true);
            rec.setID(Optional.ofNullable(im.getId()).orElse(0L));
            List<ParameterStateRecord> pars = BusinessModel.getInstance().makeCanParameters(rec.getID(), r, ((GeoritmConnector) getConnector()).getPlist()).stream().map(p -> ((CanRecordParameter) p)).collect(Collectors.toList());
            rec.setParameters(pars);
            return rec;
        }
    };

    @Override
    protected void tryToConsumeFromDbInternal() {
        // Sum of what the connector accepted over all pages, reported in the final log line.
        int consumedMessages = 0;
        // The same map object goes to every fetch in this restore run, so whatever the helper
        // stores in it carries from page to page.
        Map<Integer, Long> lastPacketIds = new ConcurrentHashMap<>();
        while (true) {
            // Fetches up to maxResults dumps for this connector; an empty set ends the restore.
            TreeSet<PacketDump> dumps = helper.mustConsumeOnRestore(connector.getId(), lastPacketIds, maxResults);
            if (dumps.isEmpty()) {
                break;
            }
            // Size is taken before filtering, so the page-size test below counts dropped packets
            // too. With maxResults 100, a page of 100 with 30 dropped still leads to another
            // fetch.
            int size = dumps.size();
            LOGGER.log(Level.INFO, "{0}: packets fetched from db: {1}", new Object[]{getConnector(), size});
            Iterator<PacketDump> it = dumps.iterator();
            while (it.hasNext()) {
                PacketDump pd = it.next();
                // Decoded here only to inspect the payload, with no connector attached;
                // passToConnector rebuilds the message.
                IDPMessage im = new IDPMessage(pd, null);
                if (im.getPayload() == null) {
                    LOGGER.log(Level.WARNING, "{0}: payload is null, id: {1}", new Object[]{getConnector(), im.getId()});
                    // Removing through the iterator keeps the TreeSet valid while it is being
                    // walked.
                    it.remove();
                }
                if (im.getPayload() instanceof IDPVoyagerHistoryRec) {
                    // When key 1000 is absent the default 31 keeps the dump; any other value
                    // removes it.
                    int presenceFlags = (Integer) (((IDPVoyagerHistoryRec) im.getPayload())).getOrDefault(1000, 31);
                    if (presenceFlags != 31) {
                        it.remove();
                    }
                }
            }
            LOGGER.log(Level.INFO, "{0}: filtered size: {1}", new Object[]{getConnector(), dumps.size()});
            if (size > 0) {
                // If the connector has stopped in the meantime, the restore ends without sending
                // this page.
                if (getConnector().isStarted()) {
                    consumedMessages += this.passToConnector(dumps);
                } else {
                    break;
                }
                // A short page means there is no more to fetch, so the loop stops without another
                // query.
                if (size < maxResults) {
                    break;
                }
            } else {
                break;
            }
            try {
                // Short pause between pages; an interrupt only cuts the pause short and the loop
                // goes on.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        LOGGER.log(Level.INFO, "{0}: total packets consumed from db: {1}", new Object[]{getConnector(), consumedMessages});
    }
    
    /**
     * Unregistered IMEIs are logged and get no reply. Otherwise up to limit records from the given
     * date are loaded for the connector's parameter list and set as the route with status 0. Any
     * exception sets status -1 instead, and the request is sent back through the connector in both
     * cases.
     */
    public void fetchHistory(Long imei, Date from, int limit, HistoryRequest req) {
        Date start = new Date();
        LOGGER.log(Level.FINE, "{0}: history request for imei: {1} from: {2}, limit {3}", new Object[]{getConnector(), imei, from.toString(), limit});
        if (!((GeoritmConnector)connector).getImeiList().contains(imei)) {
            LOGGER.log(Level.WARNING, "{0}: imei: {1} IS NOT REGISTERED", new Object[]{getConnector(), imei});
            return;            
        }
        int hSize = 0;
        try {
            List<Integer> plist = ((GeoritmConnector) this.getConnector()).getPlist();
            Set<ObjectStateRecord> history = helper.fetchHistory(imei, from, limit, plist);
            hSize = history.size();
            req.setRoute(new ArrayList<>(history));
            req.setStatus(0);
        } catch (Exception e) {
            GrMessageConsumptionController.LOGGER.log(Level.WARNING, "can not process history request for: " + imei, e);
            req.setStatus(-1);
        }
        ((GeoritmConnector) this.getConnector()).trySendCommand(req);
        // Elapsed time is logged in seconds with a fraction; 1500 ms shows as 1.5.
        LOGGER.log(Level.FINE, "{0}: history request for imei: {1} from: {2}, limit {3}. sent {4} recs in {5} sec.", new Object[]{getConnector(), imei.toString(), from.toString(), limit, hSize, (new Date().getTime() - start.getTime()) / 1000.});
    }
    
    /**
     * Groups dumps by the destination of their route's from and to ids and sends each group in one
     * connector call, returning the total accepted. Dumps with no destination are logged and
     * skipped, and a group that fails is logged while the other groups are still sent.
     */
    private int passToConnector(Collection<PacketDump> dumps) {
        int consumedMessages = 0;
        Map<RoutingDestination, List<IDPMessage>> m = new HashMap<>();
        for (PacketDump pd : dumps) {
            // Here the message is rebuilt with the connector that recorded its session.
            IDPMessage im = new IDPMessage(pd, helper.findConnector(pd.getSession().getConnectorId().getId()));
            RoutingDestination d = helper.findRoutingDestination(pd.getRouteTablePK().getFromId(), pd.getRouteTablePK().getToId());
            if (d == null) {
                LOGGER.log(Level.WARNING, "can not find routing destination for route: {0} -> {1}",
                        new Object[]{pd.getRouteTablePK().getFromId(), pd.getRouteTablePK().getToId()});
                continue;
            }
            List<IDPMessage> l = m.get(d);
            if (l == null) {
                l = new ArrayList<>();
                m.put(d, l);
            }
            l.add(im);
        }
        Iterator<Map.Entry<RoutingDestination, List<IDPMessage>>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RoutingDestination, List<IDPMessage>> entrySet = it.next();
            RoutingDestination rd = entrySet.getKey();
            List<IDPMessage> l = entrySet.getValue();
            IDPMessage[] ar = l.toArray(new IDPMessage[0]);
            try {
                // Each group is sent with its own destination's routing properties and translation
                // table.
                consumedMessages += ((GeoritmConnector) connector).consumeMessages(ar, rd.getProperties(), rd.getTranslationTable());
            } catch (IDPConnectorException ex) {
                LOGGER.log(Level.SEVERE, getConnector() + ": can not send messages: " + l, ex);
            }
        }
        return consumedMessages;
    }
    
}
