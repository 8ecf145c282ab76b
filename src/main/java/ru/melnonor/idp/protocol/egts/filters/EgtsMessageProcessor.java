/*
 * Runs after EgtsMessageFilter on each EgtsPacketDescriptor and checks the packet in a fixed
 * order: version and flags, header length, header CRC8, routing flag, then data CRC16, encryption
 * and compression. Each failed check logs a warning, queues an EgtsResponsePacket with a result
 * code and the received packet id, and stops the chain. Only response packets (type 0) are
 * processed further. A response whose PID matches and whose result is 0 completes the outstanding
 * send and triggers the next one. A mismatched PID or a nonzero result closes the connection, and
 * any other type is answered with code 149.
 */
package ru.melnonor.idp.protocol.egts.filters;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.protocol.egts.EgtsPacketDescriptor;
import ru.melnonor.idp.protocol.egts.IDPTcpEgtsClientConnector;
import ru.melnonor.libegts.EgtsPacket;
import ru.melnonor.libegts.EgtsResponsePacket;
import ru.melnonor.libegts.EgtsUtils;

public class EgtsMessageProcessor extends IDPConnectorFilter {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.egts.filters.EgtsMessageProcessor");

    public EgtsMessageProcessor(IDPTcpEgtsClientConnector connector) {

        super(connector);
    }

    @Override
    public IDPTcpEgtsClientConnector getConnector() {
        return (IDPTcpEgtsClientConnector)super.getConnector();
    }

    public NextAction handleRead(FilterChainContext ctx) throws IOException {

        EgtsPacketDescriptor epd = (EgtsPacketDescriptor)ctx.getMessage();
        EgtsPacket packet = epd.getPacket();

        logger.log(Level.FINE, "{0}: recv egts packet {1}", new Object[]{getConnector(), packet});

        Buffer buffer = epd.getBuffer();
        // Set again here because the CRC helpers read multi-byte data from this buffer.
        buffer.order(ByteOrder.LITTLE_ENDIAN);


        // Если значение поля «PRV» ≠ 1 или биты 6-7 поля флагов ≠ 0, приемник записывает в поле «PR» значение «128» (версия не поддерживается)
        if (packet.getProtocolVersion() != 1 || (packet.getFlags() & 0xC0) != 0)  {
            logger.log(Level.WARNING, "{0} PRV and PRF version are not supported( version: {1}, flags: {2})", new Object[]{this.toString(), packet.getProtocolVersion(), packet.getFlags()});
            // The reply gets a fresh id from the connector and names the rejected packet's id as
            // the one being answered.
            EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 128);
            getConnector().addAndSendPacket(response);
            return ctx.getStopAction();
        }

        // проверяем длину заголовка
        if (packet.getHeaderLength() != 11 && packet.getHeaderLength() != 16) {

            logger.log(Level.WARNING, "{0} Incorrect header length: {1}; must be 11 or 16", new Object[]{this.toString(), packet.getHeaderLength()});
            EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 131);
            getConnector().addAndSendPacket(response);
            return ctx.getStopAction();
        }

        // проверка crc8 заголовка
        byte calcHeaderCrc = EgtsUtils.crc8(buffer, packet.getHeaderLength()-1);

        // Casting to byte lets an int value such as 255 compare equal to the signed byte -1.
        if ((byte)packet.getHeaderCrc() != calcHeaderCrc) {

            logger.log(Level.WARNING, "{0} Incorrect header crc (received: {1}, calculated: {2})", new Object[]{this.toString(), packet.getHeaderCrc(), calcHeaderCrc});
            EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 137);
            getConnector().addAndSendPacket(response);
            return ctx.getStopAction();
        }


        // 00100000 - маршрутизация запрещена, дальше проверять пакет смысла нет
        if ((packet.getFlags() & 0x20) != 0) {

            logger.log(Level.WARNING, "{0} Route denied", new Object[] {this.toString()});
            EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 142);
            getConnector().addAndSendPacket(response);
            return ctx.getStopAction();

        }

        // проверка суммы данных
        if (packet.getFrameDataLength() > 0) {

            // The CRC16 runs over frameDataLength bytes starting right after the header.
            short calcDataCrc = EgtsUtils.crc16(buffer, packet.getHeaderLength(), packet.getFrameDataLength());
            if ((short)packet.getDataCrc() != calcDataCrc) {
                logger.log(Level.WARNING, "{0} Incorrect data crc (received: {1}, calculated: {2})", new Object[]{this.toString(), packet.getDataCrc(), calcDataCrc});
                EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 138);
                getConnector().addAndSendPacket(response);
                return ctx.getStopAction();
            }

            // 00011000 - зашифровано
            if ((packet.getFlags() & 0x18) != 0) {
                logger.log(Level.WARNING, "{0} Encryption does not supported", new Object[]{this.toString()});
                EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 129);
                getConnector().addAndSendPacket(response);
                return ctx.getStopAction();
            }

            // 00000100 - сжато
            if ((packet.getFlags() & 0x04) != 0) {
                logger.log(Level.WARNING, "{0} Compression does not supported", new Object[]{this.toString()});
                EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 132);
                getConnector().addAndSendPacket(response);
                return ctx.getStopAction();
            }

        }

        // пришел квитирующий пакет
        if (0 == packet.getPacketType()) { // EGTS_PT_RESPONSE

            EgtsResponsePacket response = new EgtsResponsePacket(packet);

            // если PID не совпадает с ожидаемым, закрываем соединение
            if (getConnector().getCurrentPid() != response.getResponsePacketId()) {
                logger.log(Level.WARNING, "{0} PIDs are different ({1}, {2})", new Object[]{this.toString(), getConnector().getCurrentPid(), response.getResponsePacketId()});
                ctx.getConnection().close();
                return ctx.getStopAction();
            }

            // если результат обработки нулевой (успешный)
            if (0 == response.getProcessingResult()) {
                logger.log(Level.FINE, "{0} Response OK received ({1}, {2})",
                        new Object[]{this.toString(), getConnector().getCurrentPid(), response.getResponsePacketId()});

                // удаляем пакет как прочитанный
                getConnector().finishSending();
                // посылаем оставшиеся пакеты
                getConnector().sendNext();

                // The chain continues only on this success path, so later filters see only
                // successful responses.
                return ctx.getInvokeAction();

            }

            // что то пошло не так, закрываем
            logger.log(Level.WARNING, "{0} Response error, code: {1}", new Object[]{this.toString(), response.getProcessingResult()});
            // Any nonzero result closes the connection rather than resending.
            ctx.getConnection().close();
            return ctx.getStopAction();

        }
        // тип не поддерживается
        logger.log(Level.WARNING, "{0} Unsupported packet type, packet: {1}", new Object[]{this.toString(), packet});
        // Every packet type other than 0 that passes the checks gets code 149.
        EgtsResponsePacket response = new EgtsResponsePacket(getConnector().getPacketIdentifier(), null, packet.getPacketIdentifier(), 149);
        getConnector().addAndSendPacket(response);

        return ctx.getStopAction();

    }

}
