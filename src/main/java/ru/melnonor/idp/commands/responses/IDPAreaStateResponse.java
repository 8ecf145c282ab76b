package ru.melnonor.idp.commands.responses;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Объект данных, хранит состояния разделов,
 * где ключ-номер раздела.
 *
 */
public class IDPAreaStateResponse extends IDPResponse {

    /**
     * Карта данных разделов, где ключ-номер раздела,
     * значение - флаг включен (0 - disable, 1 - disarmed, 2 - armed)
     */
    private final Map<Integer, Integer> areas = new ConcurrentHashMap<>();

    public IDPAreaStateResponse() {
    }

    /**
     * Добавляет данные о разделе.
     *
     * @param numList   номер раздела в списке
     * @param areaState флаг параметров раздела
     */
    public void put(int numList, int areaState) {
        // Raw codes 0x01 and 0x03 map to 1 (disarmed), and 0x02, 0x04 and 0x08 map to 2 (armed).
        // Any other code stays 0 (disabled).
        int state = 0;
        switch (areaState) {
            // not set
            case 0x01:
            case 0x03:
                state = 1;
                break;

            // set
            case 0x02:
            case 0x04:
            case 0x08:
                state = 2;
                break;
        }
        // A repeated list number overwrites the earlier state.
        areas.put(numList, state);
    }

    /**
     * Получить состояния разделов,
     * где ключ-номера раздела в списке,
     * значение - (0 - disable, 1 - disarmed, 2 - armed)
     *
     * @return карта данных разделов
     */
    public Map<Integer, Integer> getAreas() {
        return areas;
    }
}
