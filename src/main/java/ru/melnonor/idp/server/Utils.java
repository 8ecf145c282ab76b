package ru.melnonor.idp.server;

import java.nio.ByteBuffer;
import java.util.Date;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.protocol.contact5.C5ConnectionDescriptor;

public class Utils extends ru.melnonor.bin2.protocol.Utils {

    /**
     * Возвращает адрес коннектора для отладки
     *
     * @param conn IDP Connection
     * @return возвращает адрес коннектора для отладки
     */
    public static String getPeerAddr(Connection conn) {
        if (null == conn || null == conn.getPeerAddress()) {
            return "";
        }
        String addr = conn.getPeerAddress().toString().substring(1);
        Object rawDesc = conn.getAttributes().getAttribute("ConnectionDescriptor");
        if (null != rawDesc && rawDesc instanceof C5ConnectionDescriptor) {
            C5ConnectionDescriptor ddesc = (C5ConnectionDescriptor) rawDesc;
            return "[" + addr + (null == ddesc.getImei() ? "" : "@" + ddesc.getImei()) + "]";
        } else {
            return "[" + addr + "]";
        }
    }

    /**
     * Возвращает адрес коннектора для отладки
     *
     * @param ctx IDP FilterChainContext
     * @return возвращает адрес коннектора для отладки
     */
    public static String getPeerAddr(FilterChainContext ctx) {
        Connection conn = ctx.getConnection();
        if (null == conn || null == conn.getPeerAddress()) {
            return "";
        }
        String addr = conn.getPeerAddress().toString().substring(1);
        Object rawDesc = conn.getAttributes().getAttribute("ConnectionDescriptor");
        if (null != rawDesc && rawDesc instanceof C5ConnectionDescriptor) {
            C5ConnectionDescriptor ddesc = (C5ConnectionDescriptor) rawDesc;
            return "[" + addr + (null == ddesc.getImei() ? "" : "@" + ddesc.getImei()) + "]";
        } else {
            return "[" + addr + "]";
        }
    }

    /**
     * Возвращает адрес коннектора для отладки
     *
     * @param ctx IDP FilterChainContext
     * @param imei номер устройтва
     * @return возвращает адрес коннектора для отладки
     */
    public static String getPeerAddr(FilterChainContext ctx, long imei) {
        Connection conn = ctx.getConnection();
        if (null == conn || null == conn.getPeerAddress()) {
            return "";
        }
        String addr = conn.getPeerAddress().toString().substring(1);
        return "[" + imei + "@" + addr + "]";

    }

    /**
     * Возвращает адрес коннектора для отладки
     *
     * @param c IDP коннектор
     * @param ctx IDP FilterChainContext
     * @return /
     */
    public static String getConnectorPeerAddr(IDPConnector c, FilterChainContext ctx) {
        return (c.toString() + ": " + getPeerAddr(ctx));
    }

    /**
     * Возвращает адрес коннектора для отладки
     *
     * @param c IDP коннектор
     * @param conn grizzly коннекшн
     * @return /
     */
    public static String getConnectorPeerAddr(IDPConnector c, Connection conn) {
        return (c.toString() + ": " + getPeerAddr(conn));
    }

    /**
     * Возвращает адрес коннектора для отладки (расширенная инф)
     * @param conn IDP Connection
     * @return Возвращает адрес коннектора для отладки
     */
    public static String getPeerAddrEx(Connection conn) {
        if (null == conn || null == conn.getPeerAddress()) {
            return "";
        }
        // Keeps the leading character, unlike getPeerAddr.
        String addr = conn.getPeerAddress().toString();
        // Expects the attribute, when present, to be a BinConnectionDescriptor; a C5 descriptor
        // makes this cast throw.
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) conn.getAttributes().getAttribute("ConnectionDescriptor");
        if (null != ddesc) {
            DeviceSession session = ddesc.getSession();
            if (null != session) {
                return "[" + addr + "@" + session.getChannelType() + "=" + session.getDevice().getOid() + "=" + session.getDevice().getImeiCode() + "]";
            }
        }
        return "[" + addr + "]";
    }

    /**
     * Возвращает IP адрес коннектора из grizzly коннекта
     *
     * @param connection grizzly коннект
     * @return /
     */
    public static String getPeerIpAddress(Connection connection) {
        // No null checks here: the connection and its peer address must both be present.
        return (getIpAddress(connection.getPeerAddress().toString()));
    }

    /**
     * Возвращает локальный IP адрес соединения
     *
     * @param connection grizzly коннект
     * @return /
     */
    public static String getLocalIpAddress(Connection connection) {
        return (getIpAddress(connection.getLocalAddress().toString()));
    }

    /**
     * Возвращает IP адрес из строки
     *
     * @param raw необработанная строка
     * @return /
     */
    public static String getIpAddress(String raw) {
        raw = raw.substring(1, raw.length());

        try {
            String[] s = raw.split(":");
            return s[0];
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * Считает количество секунд между датами
     *
     * @param d1 дата1
     * @param d2 дата2
     * @return кличество секунд между д1 и д2
     */
    public static long secondsBetween(Date d1, Date d2) {
        // The order of the dates does not matter. The result rounds to the nearest second, so 1499
        // ms gives 1 and 1500 ms gives 2.
        return Math.round((Math.abs(d1.getTime() - d2.getTime()) / 1000d));
    }

    /**
     * Считает количество милиекунд между датами
     *
     * @param d1 дата1
     * @param d2 дата2
     * @return кличество миллисекунд между д1 и д2
     */
    public static long millisecondsBetween(Date d1, Date d2) {
        return Math.abs(d1.getTime() - d2.getTime());
    }

    /**
     * Считает количество часов между датами
     *
     * @param d1 дата1
     * @param d2 дата2
     * @return кличество часов между д1 и д2
     */
    public static long hoursBetween(Date d1, Date d2) {
        // Counts whole hours, truncated: 7199999 ms gives 1.
        return Math.abs(d1.getTime() - d2.getTime()) / 1000 / 60 / 60;
    }

    /**
     * Packs each decimal digit into four bits, lowest first: 42 gives 0x42, and 0 gives 0 because
     * the loop runs once. Input must be non-negative with at most eight digits to fit an int.
     */
    public static int toBCD(int in) {
        int ret = 0;
        int shift = 0;
        int buffer;
        do {
            buffer = in % 10;
            buffer &= 0x0F;
            ret += buffer << shift;
            shift += 4;
            in /= 10;
        } while (in > 0);

        return ret;
    }

    /**
     * Copies bytes 0..limit of the original into a new heap buffer of the same capacity. The copy
     * is positioned at 0 with its limit at the copied length. The original is left at position 0
     * whatever its position was before.
     */
    public static ByteBuffer clone(ByteBuffer original) {
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        original.rewind();//copy from the beginning
        clone.put(original);
        original.rewind();
        clone.flip();
        return clone;
    }
}
