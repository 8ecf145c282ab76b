package ru.melnonor.idp.commands.responses;

/**
 * Объект данных, хранит результат установки
 * состояния раздела.
 *
 */
public class IDPSetAreaStateResponse extends IDPResponse {

    /**
     * {@code true} - успешная установка,  {@code false} - не установлено
     */
    private final boolean success;

    /**
     * true means the partition state was set. The value is fixed once constructed.
     */
    public IDPSetAreaStateResponse(boolean success) {
        this.success = success;
    }

    /**
     * Получить результат выполнения команды.
     *
     * @return результат выполнения, {@code true} - успешно установлено, {@code false} - не установлено
     */
    public boolean isSuccess() {
        return success;
    }
}
