package ru.melnonor.devinfo;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.Remote;

/**
 * Remote EJB view: arguments and results are serialized and passed by value, so maps and locales
 * must be serializable, and changes a caller makes to a returned map never reach the bean.
 */
@Remote
public interface DeviceServerClientBeanRemote {
    /**
     * определение устройству на название
     *
     * @param client
     * @param idDevice
     * @param l
     * @param domains
     */
    public Map<String,? extends Object> deviceInfo(String client, String idDevice, Locale l,Map<String,String> domains);

    /**
     * время формирования allfields на шлюзе
     */
    public Date getLoadTimeStamp(String client, Map<String,String> domains);

    /**
     * пришла новая прошивка для устройства
     *
     * @param idDevice - Тип устройства
     * @param version  - Номер версии
     * @param domains
     */
    public Map<String,String> deviceNewFirmware(String idDevice, String version, Map<String, String> domains);

    /**
     * какие для данного устройства есть обновления
     */
    public List<String> getFirmwareUpdates(final String client, Locale l);
}
