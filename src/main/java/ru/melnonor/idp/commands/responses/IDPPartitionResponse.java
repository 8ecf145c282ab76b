package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, хранит номера разделов.
 *
 */
public class IDPPartitionResponse extends IDPPartitionBaseResponse {

    /**
     * Добавляет реально существующий раздел.
     *
     * @param numList номер раздела в списке
     * @param numDevice номер раздела в устройстве
     */
    @Override
    public void put(int numList, int numDevice) {
        // Device numbers of 0 or below are dropped, so get returns 0 for them.
        if (numDevice > 0) {
            nums.put(numList, numDevice);
        }
    }
}
