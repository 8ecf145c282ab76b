/*
 * Holds temperature sensor readings keyed by an integer in a concurrent map; callers fill and read
 * it through the getter, which returns the map itself.
 */
package ru.melnonor.idp.commands.temp.responses;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ответ с данными с температурных датчиков
 *
 */
public class IDPGetTemperatureResponse {

    private final Map<Integer, Object> temperature = new ConcurrentHashMap<>();

    public IDPGetTemperatureResponse() {
    }

    public Map<Integer, Object> getTemperature() {
        return temperature;
    }

}
