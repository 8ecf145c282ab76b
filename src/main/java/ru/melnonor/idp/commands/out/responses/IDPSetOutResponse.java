package ru.melnonor.idp.commands.out.responses;

import ru.melnonor.idp.commands.responses.IDPResponse;

/**
 * Объект данных, определяет результат выполнения
 * команды установки выхода в одно из состояний.
 *
 */
public class IDPSetOutResponse extends IDPResponse {

    /**
     * Признак успешного выполнения команды
     */
    private final boolean result;

    /**
     * Constructor
     *
     * @param result признак успешного выполнения команды
     */
    public IDPSetOutResponse(boolean result) {
        // true means the set-output command succeeded. The value is fixed once constructed.
        this.result = result;
    }

    /**
     * Получить признак успешного выполнения команды
     *
     * @return признак успешного выполнения команды
     */
    public boolean getResult() {
        return result;
    }

}
