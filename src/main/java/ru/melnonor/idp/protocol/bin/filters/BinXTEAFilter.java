/*
 * Encrypts outgoing and decrypts incoming binary protocol frames with XTEA once a per-connection
 * key is stored in the connection's "XTEAKey" attribute; until then data passes through unchanged
 * in both directions. On write, encipher pads the payload to whole 8-byte blocks, encrypts it and
 * wraps it in a header of preamble, version byte 3 and a little-endian total length. On read,
 * handleRead checks that same header, waits for the full frame, decrypts it and passes on only the
 * original payload, whose length sits inside the decrypted data. Bytes beyond one frame are split
 * off and handed back to the chain for the next run.
 */
package ru.melnonor.idp.protocol.bin.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.server.Utils;
import ru.melnonor.xtea.XTEACipher;

public class BinXTEAFilter extends IDPConnectorFilter {

    private static final Logger LOG = Logger.getLogger(BinXTEAFilter.class.getName());

    public BinXTEAFilter(IDPConnector connector) {
        super(connector);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        // The key is read again on every write, so a key set mid-connection takes effect from the
        // next outgoing message on.
        int[] xteaKey = (int[]) ctx.getConnection().getAttributes().getAttribute("XTEAKey");
        if (null == xteaKey) {
            //ключ ещё не установлен, пропускаем как есть
            return ctx.getInvokeAction();
        }

        Buffer src = ctx.getMessage();
        ByteBuffer cypheredBuffer = encipher(src, xteaKey, ctx);
        // The encrypted frame is copied into a buffer from the transport's memory manager so it
        // can be released once written.
        Buffer buffer = ((Connection) ctx.getConnection())
                .getTransport().getMemoryManager().allocate(cypheredBuffer.remaining());
        buffer.allowBufferDispose(true);
        buffer.put(cypheredBuffer);
        buffer.flip();
        ctx.setMessage(buffer);
        if (LOG.isLoggable(Level.FINE)) {
            // Reading the bytes for the log moves the position, so rewind puts it back before the
            // buffer goes down the chain.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            buffer.rewind();
            LOG.log(Level.FINE, "{0}: {1}: SND: {2}", new Object[]{getConnector(),
                Utils.getPeerAddr(ctx),
                Utils.bytesToHex(bytes)});
        }
        return ctx.getInvokeAction();
    }

    /**
     * Builds one outgoing frame from the buffer's contents; the 6 added to the cipher length
     * covers the header written in front of it.
     */
    private ByteBuffer encipher(Buffer src, int[] xteaKey, FilterChainContext ctx) {
        //если позиция не кратна 8 байтам, добавим случайные байты
        if (src.position() % 8 != 0) {
            Random rnd = new Random(System.currentTimeMillis());
            byte[] bytes = new byte[8 - (src.position() % 8)];
            rnd.nextBytes(bytes);
            src.put(bytes);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "{0}: {1}: PADDING ADDED: {2} bytes, imei: {3}", new Object[]{getConnector(), 
                    Utils.getPeerAddr(ctx), 
                    bytes.length});
            }
        }
        byte[] bytes = new byte[src.remaining()];
        src.rewind();
        src.get(bytes);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "{0}: {1}: SRC PACKET LEN: {2} bytes, DATA: {3}", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx),
                bytes.length,
                src.remaining(),
                Utils.bytesToHex(bytes)});
        }
        // Uses the same key and parameters as the decipher call in handleRead, so both directions
        // must keep these in step.
        byte[] cypheredPacket = XTEACipher.encipher(bytes, xteaKey, 0x40, XTEACipher.XTEAVersion.ONE);
        int cypheredPacketLen = cypheredPacket.length + 6;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "{0}: {1}: CYPHERED PACKET LEN: {2} bytes, DATA: {3}", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx),
                cypheredPacketLen,
                Utils.bytesToHex(cypheredPacket)});
        }

        ByteBuffer packet = ByteBuffer.allocate(cypheredPacketLen);
        // Little-endian order makes putShort write the length low byte first, matching how
        // handleRead rebuilds it; a 16-byte cipher text gives a length of 22, written as 0x16
        // 0x00.
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.put(Protocol.PREAMBLE);
        int ver = 3;
        packet.put((byte) ver);
        packet.putShort((short) cypheredPacketLen);
        packet.put(cypheredPacket);
        packet.flip();

        return packet;
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        // A closed connection stops the chain at once, so nothing is decrypted for it.
        Connection connection = ctx.getConnection();
        if (!connection.isOpen()) {
            return ctx.getStopAction();
        }
        int[] xteaKey = (int[]) ctx.getConnection().getAttributes().getAttribute("XTEAKey");
        if (null == xteaKey) {
            //ключ ещё не установлен, пропускаем как есть
            return ctx.getInvokeAction();
        }
        Buffer buffer = ctx.getMessage();
        // Parsing always starts at the buffer's beginning, so the later split at totalLen cuts
        // exactly after this frame.
        buffer.rewind();
        int remaining = buffer.remaining();
        if (LOG.isLoggable(Level.FINE)) {
            byte[] bytes = new byte[remaining];
            buffer.get(bytes);
            buffer.rewind();
            LOG.log(Level.FINE, "{0}: {1}: RCV({2}): {3}", new Object[]{getConnector(),
                Utils.getPeerAddr(ctx),
                remaining, Utils.bytesToHex(bytes)});
        }
        // Fewer than 6 bytes cannot hold a header; stopping with the buffer keeps these bytes in
        // Grizzly so they are joined with the next data read.
        if (remaining < 6) {
            buffer.rewind();
            return ctx.getStopAction(buffer);
        }
        //проверим преамбулу
        byte[] preamble = new byte[Protocol.PREAMBLE.length];
        buffer.get(preamble);

        if (!Arrays.equals(preamble, Protocol.PREAMBLE)) {
            LOG.log(Level.WARNING, "{0}: {1}: bad preamble: {2}", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx),
                Utils.bytesToHex(preamble)});
            // A wrong preamble means the stream cannot be resynchronised, so the connection is
            // closed instead of waiting for more data.
            forceDisconnect(ctx, "bad preamble");
            return ctx.getStopAction();
        }
        //проверим версию протокола
        int packetVer = buffer.get() & 0xff;
        if (packetVer != 3) {
            LOG.log(Level.WARNING, "{0}: {1}: protocol version should be 3, but is {2}", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx),
                packetVer});
            forceDisconnect(ctx, "bad protocol version");
            return ctx.getStopAction();
        }
        //прочитаем длину зашифрованного пакета
        int totalLen = (buffer.get() & 0xff) | ((buffer.get() & 0xff) << 8);
        int packetLen = totalLen - 6;
        //проверим длину пакета, она должна быть кратна 8 
        if (packetLen <= 0 || packetLen % 8 != 0) {
            LOG.log(Level.WARNING, "{0}: {1}: cyphered packet length should be multiple of 8, but is {2}", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx),
                packetLen});
            forceDisconnect(ctx, "bad cyphered packet length");
            return ctx.getStopAction();
        }

        //пакет может прийти не полностью, поэтому проверим, что данных поступило не меньше, чем указано в заголовке
        if (buffer.remaining() < packetLen) {
            LOG.log(Level.WARNING, "{0}: {1}: not enough data {2} should be {3} awaiting more ...", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx), 
                buffer.remaining(),
                packetLen});
            buffer.rewind();
            return ctx.getStopAction(buffer);
        }
        //прочитаем зашифрованный пакет
        byte[] cypheredPacket = new byte[packetLen];
        buffer.get(cypheredPacket);
        //расшифруем
        byte[] decyphered = XTEACipher.decipher(cypheredPacket, xteaKey, 0x40, XTEACipher.XTEAVersion.ONE);
        //длина исходного пакета содержится в байтах 5-6
        if (decyphered == null || decyphered.length < 6) {
            forceDisconnect(ctx, "bad deciphered packet");
            return ctx.getStopAction();
        }
        // Low byte first, so bytes 0x0D 0x00 give 13; the copy below then keeps 13 bytes and drops
        // the padding that encipher added.
        int originalPacketLen = (decyphered[4] & 0x00FF) | ((decyphered[5] & 0x00FF) << 8);
        LOG.log(Level.FINE, "{0}: {1}: deciphered({2}): {3}, original packet length: {4}", new Object[]{getConnector(), 
            Utils.getPeerAddr(ctx), decyphered.length, 
            Utils.bytesToHex(decyphered), originalPacketLen});
        // The stated length may not exceed the decrypted data, otherwise the copy below would read
        // past its end.
        if (originalPacketLen > decyphered.length) {
            LOG.log(Level.WARNING, "{0}: {1}: original packet length {2} exceeds deciphered length {3}", new Object[]{getConnector(), 
                Utils.getPeerAddr(ctx),
                originalPacketLen,
                decyphered.length});
            forceDisconnect(ctx, "bad original packet length");
            return ctx.getStopAction();
        }
        // The payload is copied into a freshly allocated buffer, so the next filter never sees the
        // padding or the header.
        Buffer message = ctx.getConnection().getTransport().getMemoryManager().allocate(originalPacketLen);
        message.allowBufferDispose(true);
        message.put(decyphered, 0, originalPacketLen);
        message.flip();
        ctx.setMessage(message);
        if (buffer.remaining() > 0) {//пакет подходит, но есть и следующий или его часть
            buffer.rewind();
            //отделим следующий пакет (или его часть)
            Buffer remainder = buffer.split(totalLen);
            remainder.rewind();
            if (LOG.isLoggable(Level.FINE)) {
                byte[] bytes = new byte[remainder.remaining()];
                remainder.get(bytes);
                remainder.rewind();
                LOG.log(Level.FINE, "{0}: {1}: remainder({2}): {3}", new Object[]{getConnector(), 
                    Utils.getPeerAddr(ctx),
                    bytes.length, Utils.bytesToHex(bytes)});
            }
            return ctx.getInvokeAction(remainder);

        }

        return ctx.getInvokeAction();
    }

    /**
     * Logs the reason and closes the connection; each caller then returns its own stop action so
     * processing of this data ends.
     */
    private NextAction forceDisconnect(FilterChainContext ctx, String reason) {
        Connection conn = ctx.getConnection();
        LOG.log(Level.WARNING, "{0}: {1}: force disconnect, reason: {2}", new Object[]{getConnector(), 
            Utils.getPeerAddr(ctx), reason});
        conn.close();
        return ctx.getStopAction();
    }

}
