/*
 * Decodes the stored packet dumps of one device over a time window into map structures for output.
 * getPacketDumps checks access through IDPObjectsBean, loads the dumps and deserializes each
 * payload with Java serialization. Contact records become flat maps under "alerts". Voyager
 * records are tagged with dump data, have their coordinates sign-corrected and go under "points",
 * while every key seen in them is gathered into the sorted "params" set. Payloads of any other
 * type are skipped.
 */
package ru.melnonor.idp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.bin2.history.VoyagerHistoryRec;
import ru.melnonor.idp.entities.PacketDump;
import ru.melnonor.idp.facades.PacketDumpFacade;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

@Stateless
@LocalBean
public class PacketDumpsBean implements PacketDumpsBeanRemote {

    @EJB
    private IDPObjectsBean objectsBean;
    @EJB
    private PacketDumpFacade packetDumpFacade;

    @Override
    public Map<String, Object> getPacketDumps(Long imei, Date from, Date to) {
        // TODO доступ по ШС??        
        objectsBean.checkAccess(imei);

        List<Object> contact = new ArrayList<>(); // контактные события по SIA
        List<VoyagerHistoryRec> voyager = new ArrayList<>(); // точки Voyager (GPS + контрольные события)
        Map<String, Object> ret = new HashMap<>();
        SortedSet<Integer> params = new TreeSet<>(); // используемые параметры
        
        List<PacketDump> dumps = packetDumpFacade.findForImei(imei, from, to);
        for (PacketDump dump: dumps) {
            Serializable data;
            try {
                data = getObject(dump);
            } catch (IOException | ClassNotFoundException ex) {
                // The first payload that fails to deserialize ends the call: the result then holds
                // only the "error" key with the exception, and records already decoded are
                // dropped.
                ret.put("error", ex);
                return ret;
            }
            if (data instanceof ContactHistoryRec) { // взяли протокольное событие
                ContactHistoryRec chRec = (ContactHistoryRec)data;

                Map<String, Object> hr = new HashMap<>(); // для вывода мапка подготовлена
                hr.put("id", dump.getId());
                hr.put("dumpDate", dump.getDumpTs());
                hr.put("rid", chRec.id);
                hr.put("date", chRec.date);
                // The boolean alarm flag is emitted as 1 when set and 3 otherwise.
                hr.put("alarm", (chRec.alarm) ? 1 : 3);
                hr.put("eventCode", chRec.eventCode);
                hr.put("partitionNum", chRec.partitionNum);
                hr.put("zoneNum", chRec.zoneNum);
                // For example, a crc of 2748 gives "ABC".
                hr.put("crc", Integer.toHexString(chRec.crc).toUpperCase());
                hr.put("acid", (chRec.acid == null) ? "" : chRec.acid);
                hr.put("mflag", chRec.mflag);
                // Derived from acid; this is "" for a null or short acid.
                hr.put("acidObjCode", GetAcidObjCode(chRec.acid));
                contact.add(hr);
            }
            if (data instanceof VoyagerHistoryRec) { // взяли устройство телтоники
                VoyagerHistoryRec vRec = (VoyagerHistoryRec)data;
                // Keys 1 and -1 are overwritten with the dump id and dump timestamp, so they also
                // show up in "params".
                vRec.put(1, dump.getId());
                vRec.put(-1, dump.getDumpTs());
                fixVoyagerParams(vRec);
                // The TreeSet merges the keys of all records, so each parameter appears once, in
                // ascending order.
                params.addAll(vRec.keySet());
                voyager.add(vRec);
            }
        }
        ret.put("alerts", contact);
        ret.put("points", voyager);
        ret.put("params", params);
        return ret;
    }

    /**
     * Fix Lat (key 5) and Lon (key 6) to it's signed representation
     */
    private void fixVoyagerParams(VoyagerHistoryRec rec) {
        if (rec.containsKey(5)) {
            int raw = (Integer) rec.get(5);
            // The top bit is a sign flag, not two's complement. For example, raw 0x80000010
            // becomes -16, and a raw value without the top bit is left unchanged.
            if ((raw & 0x80000000) != 0) {
                int newLat = (raw & 0x7FFFFFFF) * -1;
                rec.put(5, newLat);
            }
        }
        if (rec.containsKey(6)) {
            int raw = (Integer) rec.get(6);
            if ((raw & 0x80000000) != 0) {
                int newLon = (raw & 0x7FFFFFFF) * -1;
                rec.put(6, newLon);
            }
        }
    }

    /**
     * The payload must be a complete Java serialization stream; a bad header or an unknown class
     * makes this throw.
     */
    private Serializable getObject(PacketDump dump) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(dump.getPayload());
        ObjectInputStream os = new ObjectInputStream(bais);
        return (Serializable) os.readObject();
    }

    /**
     * Возвращает код объекта
     * @param acid
     * @return 
     */
    private String GetAcidObjCode(String acid) {
        if (null == acid) {
            return "";
        }
        int size = acid.length();
        // Only an acid of at least five characters yields a code. For example, "12345" gives
        // "1234", while "1234" gives "".
        if (size < 5) {
            return "";
        }
        return acid.substring(0, 4);
    }

}
