package ru.melnonor.devinfo;

import java.util.Map;

import javax.ejb.Remote;

/**
 * Для работы с оболочками
 */
@Remote
public interface ShellBeanRemote {

    /**
     * Поиск оболочки по коду
     *
     * @param code код искомой оболочки
     * @return true, если оболочка найдена
     */
    public boolean findByCode(int code);

    /**
     * Получение инфы об оболочке
     *
     * @return инфу
     */
    public Map<String, Object> getDeviceShellInfo(String client, int idDevice, boolean consistent);

    /**
     * Поиск в базе незарегистрированных устройств
     *
     * @return найденные !оболочки! устройств
     */
    public Map<String, Object> findUnregistered(final String client);

    /**
     * Returns nothing, so a caller cannot tell whether anything was disconnected for this client;
     * any failure can only reach it as an exception.
     */
    public void disconnectDevice(String client);
}
