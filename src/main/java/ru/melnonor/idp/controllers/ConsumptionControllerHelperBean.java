/*
 * Stateless EJB that gives the consumption controllers access to packet dump and connector
 * facades, the routing table and the connector map; most methods pass straight through.
 * fetchHistory decodes stored packets into history records with their parameters, and
 * asyncOnRestore runs a controller's replay on a container thread.
 */
package ru.melnonor.idp.controllers;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.dbcontroller.entities.ObjectStateRecord;
import ru.melnonor.dbcontroller.entities.ParameterStateRecord;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.routing.RoutingDestination;
import ru.melnonor.idp.connector.routing.RoutingTable;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.PacketDumpFacade;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;

@Stateless
@LocalBean
public class ConsumptionControllerHelperBean {

    public static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.controllers.ConsumptionControllerHelperBean");

    @EJB
    private PacketDumpFacade packetDumpFacade;

    @EJB
    private IDPConnectorMap iDPConnectorMap;

    @EJB
    private ConnectorFacade connectorFacade;

    @EJB
    private RoutingTable routingTable;

    public TreeSet<PacketDump> mustConsumeOnRestore(int id, final Map<Integer, Long> fromPacketIds, final Integer maxResults) {
        // The connector id is turned into a Connector reference before the facade query.
        Connector c = connectorFacade.getReference(id);
        return connectorFacade.mustConsumeOnRestore(c, fromPacketIds, maxResults);
    }

    public List<PacketDump> findLastFor(final Long imei) {
        return packetDumpFacade.findLastFor(imei);
    }

    public List<PacketDump> findGreaterForImei(final int receiverId, final Long imei, final Date date, final Integer maxResults) {
        return packetDumpFacade.findGreaterForImei(receiverId, imei, date, maxResults);
    }

    public Set<ObjectStateRecord> fetchHistory(final Long imei, final Date from, final Integer maxResults, final List<Integer> plist) {
        // Maps a decoded message to a record; a payload that is not a history record, or whose key
        // 1000 holds 31, becomes an empty Record(0L).
        Function<IDPMessage, ObjectStateRecord> toRec = im -> {
            if (! (im.getPayload() instanceof IDPVoyagerHistoryRec)) {
                return new Record(0L);
            }
            IDPVoyagerHistoryRec r = (IDPVoyagerHistoryRec) im.getPayload();
            if ((r.getOrDefault(1000, 0)).equals(31)) {
                return new Record(0L);
            }
            // The account code is narrowed to int with Long.intValue, so values outside the int
            // range wrap.
            int accountCode = (new Long(r.getAccountCode())).intValue();
            // A CAN id of 0 or less gives a plain record with makeParameters; any positive CAN id
            // gives a CAN record with makeCanParameters. Both get the requested parameter list
            // plist.
            if (r.getCanId() <= 0) {
                Record rec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(new Obj(accountCode), r, true);
                // A message without an id gets record id 0, which its parameters are then built
                // with.
                rec.setID(Optional.ofNullable(im.getId()).orElse(0L));
                List<ParameterStateRecord> pars = BusinessModel.getInstance().makeParameters(rec.getID(), r, plist)
                        .stream()
                        .map(p -> (ParameterStateRecord) p)
                        .collect(Collectors.toList());
                rec.setParameters(pars);
                return rec;
            }
            CanRecord rec = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(new Obj(accountCode), r, true);
            rec.setID(Optional.ofNullable(im.getId()).orElse(0L));
            List<ParameterStateRecord> pars = BusinessModel.getInstance().makeCanParameters(rec.getID(), r, plist)
                    .stream()
                    .map(p -> (ParameterStateRecord) p)
                    .collect(Collectors.toList());
            rec.setParameters(pars);
            return rec;
        }; 
        
        // now is read once so every record is checked against the same instant.
        Date now = new Date();
        // Each dump is decoded with no connector, the same payload test as in toRec is applied
        // first, and kept records must be strictly after from and before now. The result is
        // collected with Collectors.toSet, which keeps no guaranteed order, so the date order from
        // sorted is not carried into the returned set.
        return packetDumpFacade.fetchHistory(imei, from, maxResults)
                .stream()
                .map(pd -> new IDPMessage(pd, null))
                .filter(im -> im.getPayload() instanceof IDPVoyagerHistoryRec && !((IDPVoyagerHistoryRec) im.getPayload()).getOrDefault(1000, 0).equals(31))
                .map(toRec)
                .filter(r -> r.getDate().before(now) &&  r.getDate().getTime() > from.getTime())
                .sorted((r1, r2) -> r1.getDate().compareTo(r2.getDate()))
                .collect(Collectors.toSet());
    }

    public List<PacketDump> findGreaterForImei(int receiverId, final Long imei, final Long id, final Integer maxResults) {
        return packetDumpFacade.findGreaterForImei(receiverId, imei, id, maxResults);
    }

    public RoutingDestination findRoutingDestination(int from, int to) {
        Map<Integer, RoutingDestination> glove = routingTable.getGloveFrom(from);
        // Null comes back both when no routes start at from and when from has no route to to.
        if (null == glove) {
            return null;
        }
        return glove.get(to);
    }

    public IDPConnector findConnector(int id) {
        return iDPConnectorMap.find(id);
    }

    @Asynchronous
    public void asyncOnRestore(final BaseMessageConsumptionController ctl) {
        ctl.onRestore();
    }
}
