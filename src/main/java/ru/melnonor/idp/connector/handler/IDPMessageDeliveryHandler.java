package ru.melnonor.idp.connector.handler;

import java.util.Map;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;

/**
 *
 * Интерфейс, для функциональной проверки "доставки" сообщений объектам 
 * сервера. EJB-bean с таким интерфейсом может использоваться на обоих 
 * концах idp-соединения; владелец соединения интересуется фактом 
 * получения объекта высшим уровнем, и в случае успеха освобождает 
 * сообщение со своей стороны
 */
public interface IDPMessageDeliveryHandler
{
    /** 
     * Отметка о получения message высшим уровнем  
     * @param connector Само соединение как источник события
     * @param message  Отметить доставку этого сообщения 
     */
    void onDelivered(IDPConnector connector, IDPMessage message);
    
    /** 
     * Отметка о получения message высшим уровнем; вызывается в отдельной транзакции 
     * @param connector Само соединение как источник события
     * @param message  Отметить доставку этого сообщения 
     */
    void onDeliveredInNewTransaction(IDPConnector connector, IDPMessage message);
    
    /** 
     * оформить режим "белого списока" сообщений для соединения 
     * @param connector  Само соединение как источник события
     * @return  Набор интересующих идентификатов конкретных IMEI и чёрно-белый режим 
     */
    Map<String,Object> readWhiteList(IDPConnector connector);
    
}
