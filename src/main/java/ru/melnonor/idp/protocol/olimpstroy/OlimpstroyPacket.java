/*
 * Holds one record's coordinates, time, speed, heading, record type and input/output values, all
 * read once from an IDPVoyagerHistoryRec in the constructor. It renders them as one of three XML
 * coordinate blocks for the SOAP connector. getAsXML and getAsXMLtdk share the AddInfo and
 * digital-input lines, while getAsXMLskuat carries only the object ID and the Coord element. The
 * object is identified by IMEI or, when useAccountCode is set, by a zero-padded account code.
 */
package ru.melnonor.idp.protocol.olimpstroy;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;

public class OlimpstroyPacket implements Serializable
{

    private static final String NL = new String(new byte[]
    {
        13, 10
    });

    private final long imei;

    private final double lat;
    private final double lon;
    private final Date date;
    private final double speed;
    private final short direction;
    private final byte recType;
    private final int[] ins = new int[6];
    private final int[] outs = new int[2];
    private final long accountCode;

    private final boolean useAccountCode;

    public OlimpstroyPacket(IDPVoyagerHistoryRec rec, boolean useAccountCode)
    {
        imei = rec.getImei();
        accountCode = rec.getAccountCode();
        this.useAccountCode = useAccountCode;
        // Each field falls back to zero when its key is missing. A present value must have exactly
        // the boxed type cast here, or the constructor throws ClassCastException.
        lat = rec.containsKey(5) ? coordConvert((Integer) rec.get(5)) : 0.0;
        lon = rec.containsKey(6) ? coordConvert((Integer) rec.get(6)) : 0.0;

        if (rec.containsKey(9))
        {
            // Example: a stored 20000 gives 20000 / 1000.0 * 1.85 = 37.0.
            speed = (Integer) rec.get(9) / 1000.0 * 1.85;
        }
        else
        {
            speed = 0.0;
        }
        date = BusinessModel.getInstance().parseDateFromRecord(rec, true);
        direction = rec.containsKey(12) ? (Short) rec.get(12) : (short) 0;
        if (rec.containsKey(2))
        {
            recType = (Byte) rec.get(2);
        }
        else
        {
            recType = 0;
        }

        // Six input values and two output values. Only inputs equal to exactly 1 reach the XML;
        // the outputs appear only through getOuts and toString.
        ins[0] = rec.containsKey(224) ? (Integer) rec.get(224) : 0;
        ins[1] = rec.containsKey(225) ? (Integer) rec.get(225) : 0;
        ins[2] = rec.containsKey(226) ? (Integer) rec.get(226) : 0;
        ins[3] = rec.containsKey(227) ? (Integer) rec.get(227) : 0;
        ins[4] = rec.containsKey(228) ? (Integer) rec.get(228) : 0;
        ins[5] = rec.containsKey(229) ? (Integer) rec.get(229) : 0;

        outs[0] = rec.containsKey(240) ? (Integer) rec.get(240) : 0;
        outs[1] = rec.containsKey(241) ? (Integer) rec.get(241) : 0;
    }

    // Sign-magnitude DDMM.MMMMM value (scaled by 100000) to decimal degrees
    private double coordConvert(int coord)
    {
        // Worked example: 553000000 becomes 5530.00000, so gr = 55 and the 30 minutes add 0.5,
        // giving 55.5. With the top bit set, the magnitude is negated first; since the int cast
        // truncates toward zero, the same value gives -55 - 0.5 = -55.5.
        if ((coord & 0x80000000) != 0)
        {
            coord = (coord & 0x7FFFFFFF) * -1;
        }
        double tmpCoord = coord / 100000.0;
        int gr = (int) (tmpCoord / 100.0);
        double dg = (tmpCoord - gr * 100) / 60.0;
        return gr + dg;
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

    public double getSpeed()
    {
        return speed;
    }

    public short getDirection()
    {
        return direction;
    }

    public byte getRecType()
    {
        return recType;
    }

    /**
     * Returns the internal array itself, so changes made by a caller show up in this packet's XML.
     */
    public int[] getIns()
    {
        return ins;
    }

    public int[] getOuts()
    {
        return outs;
    }

    public long getAccountCode()
    {
        return accountCode;
    }

    @Override
    public String toString()
    {
        return "OlimpstroyPacket{"
                + "imei=" + imei
                + ", lat=" + lat
                + ", lon=" + lon
                + ", date=" + date
                + ", speed=" + speed
                + ", direction=" + direction
                + ", recType=" + recType
                + ", ins=" + Arrays.toString(ins)
                + ", outs=" + Arrays.toString(outs)
                + ", accountCode=" + accountCode
                + '}';
    }

    private String getDateAsString()
    {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. The time is written in UTC with a literal Z suffix.
        SimpleDateFormat dateFormat
                = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    private String getMotion()
    {
        // motion is 1 only for record type 2, otherwise 0.
        return (2 == recType) ? "1" : "0";
    }

    private String getInOutData()
    {
        String res = "";
        for (int i = 0; i < 6; i++)
        {
            // Emits a DigI line numbered 1 to 6 for each input whose value is exactly 1; any other
            // value, including 2, produces nothing.
            res += (1 == ins[i]) ? "    <DigI inpnum=\"" + Integer.toString(i + 1) + "\"/>" + NL : "";
        }
        return res;
    }

    private String getObjectId()
    {
        if (useAccountCode)
        {
            // Zero-padded to eight digits, so 42 gives 00000042; longer codes print in full.
            return String.format("%08d", accountCode);
        }
        else
        {
            return Long.toString(imei);
        }
    }

    private String doubleFormat(double value)
    {
        // Five decimals with a dot as separator, e.g. 37.0 gives "37.00000".
        return String.format(Locale.US, "%.5f", value);
    }

    public String getAsXML()
    {
        String res
                = "  <ws:PutCoord>" + NL
                + "    <ObjectID>" + getObjectId() + "</ObjectID>" + NL
                + "    <Coord time=\"" + getDateAsString() + "\" lon=\"" + doubleFormat(lon) + "\" lat=\"" + doubleFormat(lat) + "\" speed=\"" + doubleFormat(speed) + "\" dir=\"" + Integer.toString(direction) + "\" valid=\"1\"/>" + NL
                + "    <AddInfo motion=\"" + getMotion() + "\" dist=\"0\" online=\"1\" mileage=\"0.0\"/>" + NL;
        res += getInOutData();
        res += "  </ws:PutCoord>" + NL;
        return res;
    }

    public String getAsXMLskuat()
    {
        String res
                = "    <PutCoord xmlns=\"http://schemas.xmlsoap.org/soap/\">" + NL
                + "    <ObjectID xmlns=\"\">" + getObjectId() + "</ObjectID>" + NL
                + "    <Coord time=\"" + getDateAsString() + "\" lon=\"" + doubleFormat(lon) + "\" lat=\"" + doubleFormat(lat) + "\" speed=\"" + doubleFormat(speed) + "\" dir=\"" + Integer.toString(direction) + "\" valid=\"1\" xmlns=\"\"/>" + "    </PutCoord>" + NL;
        return res;
    }

    public String getAsXMLtdk()
    {
        // Same body as getAsXML, except that the ws prefix is declared on PutCoord itself.
        String res
                = "  <ws:PutCoord xmlns:ws=\"ws\">" + NL
                + "    <ObjectID>" + getObjectId() + "</ObjectID>" + NL
                + "    <Coord time=\"" + getDateAsString() + "\" lon=\"" + doubleFormat(lon) + "\" lat=\"" + doubleFormat(lat) + "\" speed=\"" + doubleFormat(speed) + "\" dir=\"" + Integer.toString(direction) + "\" valid=\"1\"/>" + NL
                + "    <AddInfo motion=\"" + getMotion() + "\" dist=\"0\" online=\"1\" mileage=\"0.0\"/>" + NL;
        res += getInOutData();
        res += "  </ws:PutCoord>" + NL;
        return res;
    }

}
