package ru.melnonor.idp.commands.lock.responses;

import ru.melnonor.idp.commands.responses.IDPResponse;

/**
 * Объект данных, хранит признак наличия блокировки управления
 *
 */
public class IDPLockResponse extends IDPResponse {

    /**
     * Признак наличия блокировки
     */
    private final boolean result;

    /**
     * Constructor
     * @param result признак наличия блокировки
     */
    public IDPLockResponse(boolean result) {
        // true means control is locked. The value is fixed once constructed.
        this.result = result;
    }

    /**
     * Получить признак наличия блокировки
     *
     * @return признак наличия блокировки
     */
    public boolean getResult() {
        return result;
    }
}
