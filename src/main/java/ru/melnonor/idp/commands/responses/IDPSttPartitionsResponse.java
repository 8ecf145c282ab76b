package ru.melnonor.idp.commands.responses;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.melnonor.bin2.stt.SttPartitions;

/**
 * Объект данных, определяет состояние разделов.
 *
 */
public class IDPSttPartitionsResponse {

    private final Map<Integer, SttPartitions> partitions = new ConcurrentHashMap<>();


    /**
     * Добавляет реально существующий раздел.
     *
     * @param num   номер раздела
     * @param state состояние проверяемого раздела
     */
    public void put(int num, SttPartitions state) {
        // Partition numbers of 0 or below are ignored. A repeated number replaces the earlier
        // state.
        if (num > 0) {
            partitions.put(num, state);
        }
    }


    /**
     * Получить таблицу разделов,
     * где ключ-номер раздела,
     * значение - состояние раздела
     *
     * @return таблицу разделов
     */
    public Map<Integer, SttPartitions> getPartitions() {
        return partitions;
    }

}
