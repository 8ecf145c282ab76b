package ru.melnonor.idp.connector.handler;

/** Свойства сессии IDP (передаются при открытии и закрытии сессии) */
public class SessionProps {
    /** признак проверки Offline Timeout. */
    private boolean checkOfflineTimeout = true;
    /** версия программы модема (прошивки). */
    private String firmware = null;

    /** Требуется ли проверка offline timeout */
    public boolean isCheckOfflineTimeout() {
        // Defaults to true, so offline timeout is checked unless a caller turns it off.
        return checkOfflineTimeout;
    }

    /** Установка признака проверки offline timeout */
    public void setCheckOfflineTimeout(boolean checkOfflineTimeout) {
        this.checkOfflineTimeout = checkOfflineTimeout;
    }

    /** Версия прошивки модема. */
    public String getFirmware() {
        // Null until set.
        return firmware;
    }

    /** Версия прошивки модема. */
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    @Override
    public String toString() {
        // An unset firmware prints as firmware='null'.
        final StringBuilder strb = new StringBuilder();
        strb.append("SessionProps");
        strb.append("{checkOfflineTimeout=").append(checkOfflineTimeout);
        strb.append(", firmware='").append(firmware).append('\'');
        strb.append('}');
        return strb.toString();
    }
}
