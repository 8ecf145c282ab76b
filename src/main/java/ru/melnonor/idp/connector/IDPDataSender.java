package ru.melnonor.idp.connector;

/**
 * Интерфейс посылки данных на устройство(я).
 *
 */
public interface IDPDataSender {
    
    /**
     * @param s данные, посылку которых требуется организовать
     * @return true если отправка произошла без видимых ошибок
     */
    boolean sendString(String s);
    
}
