/*
 * Decodes a packet body made only of MFLAG records into a list, and renders that list as text.
 * parse reads records back to back until the buffer is used up. The buffer's byte order, set by
 * the caller, decides how the id and timestamp are read.
 */
package ru.melnonor.bin2.history.mflag;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MflagRec {
    public boolean on;
    public int id;
    public Date ts;
    public final static int MAX_MFLAGS = 16;

    public String toString() {
        return id + ":" + on + ":" + ts.toString();
    }

    /**
     * Each record takes 7 bytes: an unsigned 16-bit id, a state byte that must be 0 or 1, and a
     * timestamp in seconds.
     */
    private static MflagRec parseRec(ByteBuffer bb) throws Exception {
        MflagRec r = new MflagRec();
        r.id = bb.getShort() & 0xffff;

        int state = bb.get() & 0xff;

        if (state < 0 || state > 1)
            throw new Exception("invalid MFLAG state: " + state);

        r.on = (1 == state);

        r.ts = new Date(bb.getInt() * 1000L);
        return r;
    }

    public static List<MflagRec> parse(ByteBuffer bb) throws Exception {
        List<MflagRec> list = new ArrayList<MflagRec>();
        int counter = 0;

        // A body with fewer than 7 bytes left makes ByteBuffer throw BufferUnderflowException. A
        // 17th record is rejected before it is read.
        while (bb.remaining() > 0) {
            if (++counter > MAX_MFLAGS)
                throw new Exception("too many MFLAG records in packet");

            MflagRec r = parseRec(bb);
            list.add(r);
        }

        return list;
    }

    public static Object stringify(List<MflagRec> list) {
        String ret = "";

        for (MflagRec r : list)
            ret += r.toString() + "\n\r";

        return ret;
    }
}
