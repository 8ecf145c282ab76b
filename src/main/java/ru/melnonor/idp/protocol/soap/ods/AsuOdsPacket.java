/*
 * Converts one IDPVoyagerHistoryRec into an immutable telemetry point and renders it as the
 * telemetryWithDetails XML fragment placed inside a SOAP request. The constructor reads latitude,
 * longitude and speed from numbered record keys, using 0.0 when a key is absent. It takes the time
 * from BusinessModel and the IMEI from the record. The getters and getAsXML only read these final
 * fields.
 */
package ru.melnonor.idp.protocol.soap.ods;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;

public class AsuOdsPacket implements Serializable 
{
    private final double lat;
    private final double lon;
    private final Date date;
    private final boolean glonass;        // 1 — ГЛОНАСС, 0 — GPS
    private final String gpsCode;         // IMEI 
    private final double speed; 

    public AsuOdsPacket(IDPVoyagerHistoryRec rec) 
    {
        if (rec.containsKey(5)) 
        {
            // Keys 5 and 6 hold sign-magnitude integers in units of 1/100000 degree, with bit 31
            // as the sign: raw 0x800F4240 masks to 1000000, is negated, and gives -10.0.
            int raw = (Integer) rec.get(5);
            // старший бit — знак, остальные — модуль
            if ((raw & 0x80000000) != 0) 
            {
                raw = (raw & 0x7fffffff) * (-1);
            }
            lat = raw / 100000.0;
        } 
        else 
        {
            lat = 0.0;
        }

        if (rec.containsKey(6)) 
        {
            int raw = (Integer) rec.get(6);
            if ((raw & 0x80000000) != 0) 
            {
                raw = (raw & 0x7fffffff) * (-1);
            }
            lon = raw / 100000.0;
        } 
        else 
        {
            lon = 0.0;
        }

        if (rec.containsKey(9)) 
        {
            // Key 9 is divided by 1000 and then multiplied by 1.85, so a raw value of 20000 gives
            // 37.0.
            speed = ((Integer) rec.get(9)) / 1000.0 * 1.85;  // перевод из узлов в километры в час
        } 
        else 
        {
            speed = 0.0;
        }
        
        date = BusinessModel.getInstance().parseDateFromRecord(rec, true);
        // Always true, so getAsXML always writes 1 in the glonass element.
        glonass = true;
        gpsCode = Long.toString(rec.getImei());
    }

    public double getLat() 
    {
        return lat;
    }

    public double getLon() 
    {
        return lon;
    }

    public Date getDate() 
    {
        return date;
    }

    public boolean isGlonass() 
    {
        return glonass;
    }

    public String getGpsCode() 
    {
        return gpsCode;
    }

    public double getSpeed() 
    {
        return speed;
    }

    @Override
    public String toString() 
    {
        return "AsuOdsPacket{" + "lat=" + lat + ", lon=" + lon + ", date=" + date + ", glonass=" + glonass + ", gpsCode=" + gpsCode + ", speed=" + speed + '}';
    }

    public String getAsXML(String offset) 
    {
        // A new formatter is made on each call and prints the time in UTC with a literal Z suffix.
        // Latitude goes to coordX and longitude to coordY, and offset is prefixed to every line to
        // indent it within the envelope.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        String res = offset + "<telemetryWithDetails xmlns=\"\">\n";

        res += offset + "    <telemetry>\n";
        res += offset + "        <coordX>" + getLat() + "</coordX>\n";
        res += offset + "        <coordY>" + getLon() + "</coordY>\n";
        res += offset + "        <date>" + dateFormat.format(getDate()) + "</date>\n";
        res += offset + "        <glonass>" + (isGlonass() ? "1" : "0") + "</glonass>\n";
        res += offset + "        <gpsCode>" + getGpsCode() + "</gpsCode>\n";
        res += offset + "        <speed>" + getSpeed() + "</speed>\n";
        res += offset + "    </telemetry>\n";

        res += offset + "</telemetryWithDetails>\n";
        
        return res;
    }

}
