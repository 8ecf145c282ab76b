package ru.melnonor.idp.commands.responses;

/**
 * Результат запроса разрешений на установку телефонов
 * через SMS
 *
 */
public class IDPGetPhoneOverSmsResponse extends IDPResponse {

    /**
     * Признак успешного получения разрешений
     */
    private final boolean result;

    /**
     * Constructor
     * @param result признак успешного получения разрешений
     */
    public IDPGetPhoneOverSmsResponse(boolean result) {
        // true means permission to set phones over SMS was obtained. The value is fixed once
        // constructed.
        this.result = result;
    }

    /**
     * Получить признак успешного получения разрешений
     * @return признак успешного получения разрешений
     */
    public boolean getResult() {
        return result;
    }

}
