package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, определяет результат выполнения
 * установки параметров выходов следования
 *
 */
public class IDPFollowSetResponse extends IDPResponse {

    /**
     * Признак успешного выполнения команды
     */
    private final boolean result;

    /**
     * Constructor
     *
     * @param result признак успешного выполнения команды
     */
    public IDPFollowSetResponse(boolean result) {
        // true means the follow-output settings were applied. The value is fixed once constructed.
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
