package ru.melnonor.idp.commands.out.responses;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Объект данных, хранит данные о выходах.
 *
 */
public class IDPOutAttrResponse {

    /**
     * Карта атрибутов выходов, где ключ-номер выхода.
     */
    private final Map<Integer, Object> outAttrs = new ConcurrentHashMap<>();

    /**
     * Constructor
     */
    public IDPOutAttrResponse() {
    }

    /**
     * Получить массив атрибутов выходов.
     *
     * @return карта атрибутов выходов, где ключ-номер выхода, значение - объект атрибутов выхода
     */
    public Map<Integer, Object> getOutAttrs() {
        // Returns the live concurrent map, so callers fill it directly. ConcurrentHashMap rejects
        // null keys and values.
        return outAttrs;
    }
}
