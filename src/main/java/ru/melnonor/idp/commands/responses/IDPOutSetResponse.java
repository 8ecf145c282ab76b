package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, определяет результат выполнения
 * команды управления выходом
 *
 */
public class IDPOutSetResponse extends IDPResponse {

    /**
     * Признак успешного выполнения команды
     */
    private final boolean result;

    /**
     * Constructor
     *
     * @param result признак успешного выполнения команды
     */
    public IDPOutSetResponse(boolean result) {
        // true means the output control command succeeded. The value is fixed once constructed.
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
