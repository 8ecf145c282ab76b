package ru.melnonor.idp.protocol.contact5.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.logging.PreLog;
import ru.melnonor.idp.protocol.contact5.C5ConnectionDescriptor;
import ru.melnonor.idp.protocol.contact5.Protocol;
import ru.melnonor.idp.server.BinaryScan;
import ru.melnonor.idp.server.Utils;

public class ContactMessageFilter extends IDPConnectorFilter { 
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.ContactMessageFilter");
    private static final int MAX_BUFFER_LEN = 4096;

    public static NextAction ForceDisconnect(IDPConnector c, FilterChainContext ctx, String reason) {
        Connection conn = ctx.getConnection();
        logger.log(Level.WARNING, "{0}: force disconnect, reason: {1}", new Object[]{Utils.getConnectorPeerAddr(c, ctx), reason});
        conn.close();
        return ctx.getStopAction();
    }

    public ContactMessageFilter(IDPConnector connector) {    	
        super(connector);
    }

    // проинициализировать сессию
    @Override
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        final Connection conn = ctx.getConnection();
        ctx.getConnection().getAttributes().setAttribute("PreLog", new PreLog(logger, ctx.getConnection(), getConnector()));
        logger.log(Level.CONFIG, "{0}: connected", Utils.getConnectorPeerAddr(getConnector(), ctx));
        // сразу подготовим сессию связи с контактом
        C5ConnectionDescriptor cdesc = new C5ConnectionDescriptor(ctx.getConnection());
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        // вставляем соединение в список TCP-сессий
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);
        // три раза с паузой 100 мсек отправляем "READY\r\n"
        for (int i = 0; i < 3; ++i) {
            conn.write("\rREADY\r\n");
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                break;
            }
        }
        cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_WAIT_FIRMWARE);
        cdesc.enqueueCommand("+v");
        return ctx.getInvokeAction();
    }

    // убрать сессию из списка активных сессий
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        if (null != cdesc) {
            logger.log(Level.CONFIG, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
        }
        PreLog preLog = (PreLog) ctx.getConnection().getAttributes().getAttribute("PreLog");
        if (null != preLog) {
            preLog.clear();
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // обновляем время получения пакета от контакта
        cdesc.updateTs();
        // получим входной буфер
        Buffer buffer = ctx.getMessage();
        int bufferLen = buffer.remaining();
        if (bufferLen < 2) {
            // если данных в буфере меньше 2-х байт, то дальше не продолжаем обработку
            // уведомляем нижний реадер о необходимости дочитать данные
            return ctx.getStopAction(buffer);
        }
        // не более 4кб за раз
        if (bufferLen > MAX_BUFFER_LEN) {
            bufferLen = MAX_BUFFER_LEN;
        }
        // устанавливаем порядок байт
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // чтение из буфера сдвигает индекс чтения,
        // поэтому скопируем этот буфер в локальный (читаются не все 4 кб, а по факту реально доступные данные)
        final byte[] bytes = new byte[bufferLen];
        buffer.get(bytes);
        logger.log(Level.FINE, "{0}: RCVD-RAW({1}): \"{2}\"",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length, new String(bytes).replace("\n", "\\n").replace("\r", "\\r")});
        // поищем признаки конца пакета
        final int packetLen = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_DELIMITER);
        final int packetLenAlt = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_DELIMITER_ALT);
        final int packetLenShort = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_DELIMITER_SHORT);
        if (-1 == packetLen && -1 == packetLenAlt && -1 == packetLenShort) {
            // нет признаков финала и буфер полный - ошибочный пакет
            if (bufferLen == MAX_BUFFER_LEN) {
                return ForceDisconnect(getConnector(), ctx, "buffer overflow");
            }
            // нет конца пакета, перемотаем индекс обратно
            buffer.rewind();
            // уведомляем нижний реадер о необходимости дочитать данные
            return ctx.getStopAction(buffer);
        }
        // в зависимости где nearest нашли, тот и подставим
        int shortestLen = Integer.MAX_VALUE;
        int delimLen = 0;
        if (packetLen > -1 && packetLen < shortestLen) {
            shortestLen = packetLen;
            delimLen = Protocol.IN_PACKET_DELIMITER_LEN;
        }
        if (packetLenAlt > -1 && packetLenAlt < shortestLen) {
            shortestLen = packetLenAlt;
            delimLen = Protocol.IN_PACKET_DELIMITER_LEN_ALT;
        }
        if (packetLenShort > -1 && packetLenShort < shortestLen) {
            shortestLen = packetLenShort + 1;
            delimLen = Protocol.IN_PACKET_DELIMITER_LEN_SHORT - 1;
        }
        if (Integer.MAX_VALUE == shortestLen) {
            // перемотаем индекс обратно
            buffer.rewind();
            // уведомляем нижний реадер о необходимости дочитать данные
            return ctx.getStopAction(buffer);
        }
        // фактическая длина входного пакета без признака конца пакета
        int pl = shortestLen;
        int completePacketLen = pl + delimLen;
        Buffer remainder = null;
        if (bufferLen > completePacketLen || buffer.hasRemaining()) {
            // если после пакета есть еще данные, перемотаем индекс обратно и отделим остаток
            buffer.rewind();
            remainder = buffer.split(completePacketLen);
            remainder.rewind();
        }
        // передаем пакет дальше
        final byte[] data = new byte[pl];
        ByteBuffer bf = ByteBuffer.wrap(data, 0, pl);
        bf.put(bytes, 0, pl);
        ctx.setMessage(data);
        return ctx.getInvokeAction(remainder);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        // получим данные пакета
        String message = ctx.getMessage();
        final byte[] bytes = message.getBytes();
        logger.log(Level.FINE, "{0}: SEND({1}): \"{2}\"",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length, message.replace("\n", "\\n").replace("\r", "\\r")});
        // создать новый буфер
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        // скопировать в него строку
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        // перевести буфер в режим чтения
        buffer.flip();
        // и перебросить этот баффер дальше
        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }
}
