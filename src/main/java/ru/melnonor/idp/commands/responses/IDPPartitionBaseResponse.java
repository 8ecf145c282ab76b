package ru.melnonor.idp.commands.responses;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Объект данных, хранит номера разделов.
 *
 */
public class IDPPartitionBaseResponse {

    /**
     * The key is the position in the list, and the value is the device's partition number.
     */
    protected final Map<Integer, Integer> nums = new ConcurrentHashMap<>();

    /**
     * Добавляет потенциально допустимый раздел.
     *
     * @param numList номер раздела в списке
     * @param numDevice номер раздела в устройстве
     */
    public void put(int numList, int numDevice) {
        // Any number is stored, including 0 or negative. IDPPartitionResponse filters these out.
        nums.put(numList, numDevice);
    }

    /**
     * Получить номер раздела в устройстве по номеру в списке.
     *
     * @param numList номер раздела в списке
     * @return номер раздела в устройстве
     */
    public int get(int numList) {
        // Unknown list numbers read as 0, the same value that stands for no partition.
        if (nums.get(numList) == null)
            return 0;
        return nums.get(numList);
    }

    /**
     * Получить таблицу номеров разделов,
     * где ключ-номер раздела в списке,
     * значение - номер раздела в устройстве
     *
     * @return таблицу номеров разделов
     */
    public Map<Integer, Integer> getPartitions() {
        return nums;
    }
}
