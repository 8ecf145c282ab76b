/*
 * Interprets each framed byte array from the message filter. It classifies the frame by marker
 * bytes or text markers, runs the matching handler, and then finalizes the descriptor's current
 * command and starts the next one. Handlers write results into the connection's descriptor and may
 * queue replies such as "+complex", "+mflag…" or "send ok". History frames carry a record count
 * and run-length encoded data stored column by column. DecodingRLE rebuilds the fixed-width
 * records, which are parsed one by one and acknowledged only when every one passes its check.
 */
package ru.melnonor.idp.protocol.voyager.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.protocol.voyager.Protocol;
import ru.melnonor.idp.protocol.voyager.Protocol.PacketType;
import ru.melnonor.idp.protocol.voyager.VoyagerCANHistoryRec;
import ru.melnonor.idp.protocol.voyager.VoyagerConnectionDescriptor;
import ru.melnonor.idp.protocol.voyager.VoyagerTextHistoryRec;
import ru.melnonor.idp.server.BinaryScan;
import ru.melnonor.idp.server.Utils;

public class VoyagerMessageParser extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.VoyagerMessageParser");

    public VoyagerMessageParser(IDPConnector connector) {
        super(connector);
    }

    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        VoyagerConnectionDescriptor vdesc = (VoyagerConnectionDescriptor) ctx.getConnection().getAttributes()
                .getAttribute("ConnectionDescriptor");
        // Without a descriptor the close event stops here, so later filters never see a connection
        // the message filter did not set up.
        if (null == vdesc) {
            return ctx.getStopAction();
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        byte[] bytes = (byte[]) (byte[]) ctx.getMessage();
        // The trimmed text feeds the text handlers; binary history frames use the raw bytes
        // instead.
        String message = new String(bytes).trim();
        VoyagerConnectionDescriptor vdesc = (VoyagerConnectionDescriptor) ctx.getConnection().getAttributes()
                .getAttribute("ConnectionDescriptor");
        logger.log(Level.INFO, "{0}: RCVD({1}): \"{2}\" 0x{3}",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length, message,
            Utils.bytesToHex(bytes)});
        PacketType pType = readPacketType(bytes);
        // PACKET_TIME has no case, so such a frame only reaches the two command calls below.
        switch (pType) {
            case PACKET_STORY:
                ProcessStory(vdesc, bytes);
                break;
            case PACKET_STORY_CAN:
                ProcessStoryCAN(vdesc, bytes);
                break;
            case PACKET_MFLAG:
                ProcessMflag(vdesc, message);
                break;
            case PACKET_PGPS:
                ProcessPgps(vdesc, message);
                break;
            case PACKET_OUTS:
                ProcessOuts(vdesc, message);
                break;
            case PACKET_FIRMWARE:
                ProcessFirmware(vdesc, message);
                break;
            case PACKET_COMPLEX:
                ProcessComplex(vdesc, message);
                break;
            case PACKET_UNKNOWN:
                logger.log(Level.INFO, "UNKNOWN PACKET");
                break;
        }
        // Runs after every frame, whatever its type, including unknown frames and handlers that
        // failed to parse.
        vdesc.finalizeCommandExecution();
        vdesc.executeNextCommand();
        // The read event goes no further down the chain.
        return ctx.getStopAction();
    }

    public PacketType readPacketType(byte[] bytes) {

        int size = bytes.length;
        int offset;
        // Under 7 bytes neither binary marker position exists, and the text markers are not
        // searched.
        if (size < 7) {
            return PacketType.PACKET_UNKNOWN;
        }

        // Binary history frames are recognised by byte value 62 at fixed positions and are tested
        // before any text marker. The CAN form needs more than 10 bytes so that index 10 exists.
        if (62 == bytes[4] && 62 == bytes[6]) {
            return PacketType.PACKET_STORY;
        }
        if (size > 10 && 62 == bytes[5] && 62 == bytes[7] && 62 == bytes[10]) {
            return PacketType.PACKET_STORY_CAN;
        }

        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_MFLAG);
        if (offset != -1) {
            return PacketType.PACKET_MFLAG;
        }
        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_PGPS);
        if (offset != -1) {
            return PacketType.PACKET_PGPS;
        }
        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_OUTS);
        if (offset != -1) {
            return PacketType.PACKET_OUTS;
        }
        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_TIME);
        if (offset != -1) {
            return PacketType.PACKET_TIME;
        }
        // Both the version and the revision markers lead to the firmware handler.
        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_VER);
        if (offset != -1) {
            return PacketType.PACKET_FIRMWARE;
        }
        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_REV);
        if (offset != -1) {
            return PacketType.PACKET_FIRMWARE;
        }
        offset = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_COMPLEX);
        if (offset != -1) {
            return PacketType.PACKET_COMPLEX;
        }
        return PacketType.PACKET_UNKNOWN;
    }

    public void ProcessFirmware(VoyagerConnectionDescriptor vdesc, String message) {
        logger.log(Level.INFO, "PROCESS FIRMWARE PACKET");
        // The whole trimmed reply is stored as the firmware string before +complex is queued.
        vdesc.setFirmware(message);
        vdesc.enqueueCommand("+complex");
    }

    public void ProcessComplex(VoyagerConnectionDescriptor vdesc, String message) {
        logger.log(Level.INFO, "PROCESS COMPLEX PACKET");
        int objCode = 0;
        int rid = 0;
        String password = null;
        boolean cashback = true;
        byte outs = 0;
        byte ins = 0;

        // Fixed-width fields start one character after the 7-letter word: 4 hex digits of object
        // code, 8 password characters, 4 hex digits of remote RID, a 2-character flag meaning
        // cashback only when it is "00", then 2 hex digits each for outs and ins.
        int offset = message.indexOf("complex");
        try {
            objCode = Integer.parseInt(message.substring(offset + 8, offset + 12), 16);
            password = message.substring(offset + 12, offset + 20);
            rid = Integer.parseInt(message.substring(offset + 20, offset + 24), 16);
            cashback = "00".equals(message.substring(offset + 24, offset + 26));
            // Byte.parseByte accepts only 00..7F here; a higher pair such as "80" throws
            // NumberFormatException and ends the handler.
            outs = Byte.parseByte(message.substring(offset + 26, offset + 28), 16);
            ins = Byte.parseByte(message.substring(offset + 28, offset + 30), 16);
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            logger.log(Level.SEVERE, null, ex);
            // Returning before the setters means a malformed reply leaves every descriptor field
            // unchanged.
            return;
        }

        logger.log(Level.INFO, "    objectCode -> {0}", objCode);
        logger.log(Level.INFO, "    password   -> {0}", password);
        logger.log(Level.INFO, "    remote RID -> {0}", rid);
        logger.log(Level.INFO, "    cashback   -> {0}", cashback);
        logger.log(Level.INFO, "    outs       -> {0}", outs);
        logger.log(Level.INFO, "    ins        -> {0}", ins);

        vdesc.setObjCode(objCode);
        vdesc.setPassword(password);
        vdesc.setRemoteRid(rid);
        vdesc.setCashback(cashback);
        vdesc.setOuts(outs);
        vdesc.setIns(ins);
    }

    public void ProcessStory(VoyagerConnectionDescriptor vdesc, byte[] data) {
        logger.log(Level.INFO, "PROCESS STORY PACKET");
        // Layout: bytes 0..3 are the first RID as four hex characters, byte 5 is the record count,
        // and the encoded records start at byte 7.
        int rleLength = data.length - 7;
        byte[] rleData = new byte[rleLength];
        ByteBuffer bf = ByteBuffer.wrap(rleData, 0, rleLength);
        bf.put(data, 7, rleLength);
        // Signed byte, so counts above 127 read as negative and are rejected like a zero count.
        int strCount = data[5];
        if (strCount <= 0) {
            logger.log(Level.INFO, "STORY: bad record count -> {0}", strCount);
            return;
        }
        // 27 is the record width VoyagerTextHistoryRec decodes and checksums.
        byte[][] story = DecodingRLE(rleData, strCount, 27);
        byte[] rid = {data[0], data[1], data[2], data[3]};
        String strRid = new String(rid);
        logger.log(Level.INFO, "First RID -> {0}", strRid);
        // E.g. "00A0" gives 160, and three records then get local RIDs 160, 161 and 162.
        int localRID = Integer.parseInt(strRid, 16);
        // The descriptor holds the first RID until the frame is accepted; it then moves to the
        // last record's RID.
        vdesc.setLocalRid(localRID);
        long objCode = vdesc.getObjCode();

        VoyagerTextHistoryRec[] list = new VoyagerTextHistoryRec[strCount];
        boolean sendOk = true;

        logger.log(Level.INFO, "STORY {0}:", strCount);
        for (int i = 0; i < strCount; ++i) {
            logger.log(Level.INFO, "{0}> 0x{1}", new Object[]{i, Utils.bytesToHex(story[i])});
            VoyagerTextHistoryRec rec = new VoyagerTextHistoryRec();
            rec.setLocalRid(localRID + i);
            rec.setObjectId(objCode);

            // Checksums are checked only for records 0..29, and later records count as passed; one
            // failure anywhere clears sendOk.
            sendOk &= rec.parse(story[i], i < 30);

            list[i] = rec;
        }

        // Without "send ok" the device gets no acknowledgement, and the descriptor keeps its
        // earlier position and date.
        if (sendOk) {
            VoyagerTextHistoryRec lastRec = list[strCount - 1];
            vdesc.setCoords(lastRec.getLat(), lastRec.getLon());
            vdesc.setPointDate(lastRec.getDate());
            vdesc.setLocalRid(lastRec.getLocalRid());
            vdesc.enqueueCommand("send ok");
        }
    }

    public void ProcessStoryCAN(VoyagerConnectionDescriptor vdesc, byte[] data) {
        logger.log(Level.INFO, "PROCESS STORY_CAN PACKET");
        // CAN frames carry the count at byte 6 and encoded data from byte 11, with 66-byte
        // records.
        int rleLength = data.length - 11;
        byte[] rleData = new byte[rleLength];
        ByteBuffer bf = ByteBuffer.wrap(rleData, 0, rleLength);
        bf.put(data, 11, rleLength);
        int strCount = data[6];
        if (strCount <= 0) {
            logger.log(Level.INFO, "STORY_CAN: bad record count -> {0}", strCount);
            return;
        }
        byte[][] story = DecodingRLE(rleData, strCount, 66);
        long objCode = vdesc.getObjCode();
        VoyagerCANHistoryRec[] list = new VoyagerCANHistoryRec[strCount];
        boolean sendOk = true;

        logger.log(Level.INFO, "STORY {0}:", strCount);
        for (int i = 0; i < strCount; ++i) {
            logger.log(Level.INFO, "{0}> 0x{1}", new Object[]{i, Utils.bytesToHex(story[i])});
            VoyagerCANHistoryRec rec = new VoyagerCANHistoryRec();
            // No local RID or check flag is passed to this record type, and the object id is set
            // after parsing.
            sendOk &= rec.parse(story[i]);
            rec.setObjectId(objCode);

            list[i] = rec;
        }

        if (sendOk) {
            VoyagerCANHistoryRec lastRec = list[strCount - 1];
            vdesc.setCoords(lastRec.getLat(), lastRec.getLon());
            vdesc.setPointDate(lastRec.getDate());
            vdesc.setLocalRid(lastRec.getLocalRid());
            vdesc.enqueueCommand("send ok");
        }

    }

    /**
     * Decoded bytes fill the table column by column, so consecutive bytes go to the same offset of
     * successive records. A byte equal to its successor starts a run of 2 plus the following count
     * byte, and any other byte stands alone. E.g. {5,5,3,7} with 2 records of 3 bytes decodes to
     * 5,5,5,5,5,7, giving records {5,5,5} and {5,5,7}. Filling stops once every cell is set, so
     * extra input is ignored and short input leaves zeros.
     */
    public byte[][] DecodingRLE(byte[] data, int strCount, int colCount) {
        byte[][] result = new byte[strCount][colCount];
        int size = data.length;
        int povt, istr = 0, icolon = 0;
        byte cur;
        int i = 0;
        // Stopping two bytes short keeps the look-ahead at i+1 and i+2 inside the array; the bytes
        // left over are copied literally below.
        while (i < size - 2) {
            cur = data[i];
            povt = 1;
            if (cur == data[i + 1]) {
                // The count byte is read unsigned, so one run covers 2..257 copies.
                povt = 2 + (data[i + 2] & 0xFF);
                i += 3;
            } else {
                i += 1;
            }

            for (int r = 0; r < povt; ++r) {
                result[istr][icolon] = cur;
                ++istr;
                if (istr == strCount) {
                    istr = 0;
                    ++icolon;
                    if (icolon == colCount) {
                        return result;
                    }
                }
            }
        }
        for (int k = i; k < size; ++k) {
            cur = data[k];
            result[istr][icolon] = cur;
            ++istr;
            if (istr == strCount) {
                istr = 0;
                ++icolon;
                if (icolon == colCount) {
                    return result;
                }
            }
        }
        return result;
    }

    public void ProcessMflag(VoyagerConnectionDescriptor vdesc, String message) {
        logger.log(Level.INFO, "PROCESS MFLAG PACKET");
        int offset = message.indexOf("MFLAG");
        try {
            // Four characters are taken one position after the 5-letter marker and echoed back,
            // e.g. "MFLAG 0A1B" queues "+mflag0A1B".
            String mflagData = message.substring(offset + 6, offset + 10);
            vdesc.enqueueCommand("+mflag" + mflagData);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public void ProcessOuts(VoyagerConnectionDescriptor vdesc, String message) {
        logger.log(Level.INFO, "PROCESS OUTS PACKET");
        byte outs;
        int offset = message.indexOf("OUTS");
        try {
            // Reads two hex digits one position after the 4-letter marker; only 00..7F parse, and
            // a failure leaves the outputs unchanged.
            outs = Byte.parseByte(message.substring(offset + 5, offset + 7), 16);
            vdesc.setOuts(outs);
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public void ProcessPgps(VoyagerConnectionDescriptor vdesc, String message) {
        logger.log(Level.INFO, "PROCESS PGPS PACKET");
        String pointDate;
        String[] params;
        String pgpsTime;
        String pgpsDate;
        Double curLat;
        Double curLon;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy'T'HHmmss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Comma-separated fields: 1 holds hhmmss time, 3 and 5 latitude and longitude, 4 and 6
            // their hemisphere letters, and 9 the ddmmyy date. Only the first six characters of
            // time and date are used, so "123456.00" becomes "123456".
            params = message.split(",");
            pgpsTime = params[1].substring(0, 6);
            pgpsDate = params[9].substring(0, 6);
            pointDate = pgpsDate + "T" + pgpsTime + "Z";
            curLat = Double.parseDouble(params[3]);
            // S and W negate the value; otherwise coordinates are stored as the decimal numbers
            // given.
            if ("S".equals(params[4])) {
                curLat *= -1.0;
            }
            curLon = Double.parseDouble(params[5]);
            if ("W".equals(params[6])) {
                curLon *= -1.0;
            }
            // The date is parsed before either setter runs, so a bad date, or any earlier failure,
            // leaves both the date and the coordinates unchanged.
            vdesc.setPointDate(simpleDateFormat.parse(pointDate));
            vdesc.setCoords(curLat, curLon);

            logger.log(Level.INFO, "    PGPS date -> {0}", pointDate);
            logger.log(Level.INFO, "    PGPS lat  -> {0}", curLat);
            logger.log(Level.INFO, "    PGPS lon -> {0}", curLon);
        } catch (PatternSyntaxException | IndexOutOfBoundsException
                | ParseException | NumberFormatException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

}
