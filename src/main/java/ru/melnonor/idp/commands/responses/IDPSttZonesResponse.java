package ru.melnonor.idp.commands.responses;

import java.util.ArrayList;
import java.util.List;

import ru.melnonor.bin2.stt.SttZones;

/**
 * Объект данных, определяет состояние зон.
 *
 */
public class IDPSttZonesResponse {

    private final List<SttZones> zones = new ArrayList<>();


    /**
     * Добавляет зону.
     *
     * @param state состояние проверяемой зоны
     */
    public void put(SttZones state) {
        // Zones numbered 0 or below are dropped, and state must not be null. Duplicates are kept,
        // and the list is a plain ArrayList.
        if (state.getZone() > 0) {
            zones.add(state);
        }
    }


    /**
     * Получить список зон,
     *
     * @return список зон
     */
    public List<SttZones> getZones() {
        return zones;
    }

}
