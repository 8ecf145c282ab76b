/*
 * Builds one Surgard event line from a ContactHistoryRec as a String of fixed-width numeric
 * fields.
 */
package ru.melnonor.idp.protocol.surgard_imei;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

public class SurgardImeiProtocol
{
    public static Serializable recToSurgard(ContactHistoryRec rec, int format, int receiver, int line, int prefix, int alertTs)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(String.format("%1d%02d%1d %02d", format, receiver, line, prefix))
           .append(String.format("%016d", rec.imei)) // add 16-digit IMEI 
           .append(rec.alarm ? "E" : "R")
           .append(String.format("%03d", rec.eventCode))
           .append(String.format("%02d", rec.partitionNum))
           .append(String.format("%03d", rec.zoneNum));
           
        // Only an alertTs of 1 appends the record time, which is formatted in the JVM default time
        // zone.
        if (alertTs == 1) 
        {
            sb.append(new SimpleDateFormat("HH:mm:ss-dd/MM").format(rec.date));
        }
        
        return sb.toString();
    }
}
