package ru.melnonor.bin2.commands.v1.elmeter;

import ru.melnonor.bin2.commands.ReadCommandV1;

/**
 * Запрос кол-ва данных архивов счетчика электроэнергии.
 * */
public class ElMeterCntGet extends ReadCommandV1 {

    /**
     * Конструктор ElMeterCntGet.
     *
     * @param packetNumber  порядковый номер пакета
     * @param srcAddress    адрес источника
     * @param dstAddress    адрес назначения
     * */
    public ElMeterCntGet(short packetNumber, byte srcAddress, byte dstAddress) {
        super(packetNumber, srcAddress, dstAddress);
        // A single read entry: command 5020, index 0. Nothing else is added to the request.
        this.addIndexedCommand((short) 5020, (short)(0));
    }
}
