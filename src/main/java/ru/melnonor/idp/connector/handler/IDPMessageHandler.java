package ru.melnonor.idp.connector.handler;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.server.ObjIdent;

/** 
 * Интерфейс, определяющий поведение приёмника сообщений
 *   
 */
public interface IDPMessageHandler {

    /** 
     * Массив входящих на сервер сообщений.  
     * 
     * @param connector     само соединение как источник события 
     * @param sid           идентификатор сессии сообщений 
     * @param imei          адрес объекта - источника сообщений 
     * @param messages      массив сообщений 
     * @return              true (подтвердить получение), или false (не подтверждать) 
     * @throws ru.melnonor.idp.connector.handler.IDPMessageHandlerException 
     */
    boolean onMessages(IDPConnector connector,String sid,Long imei, IDPMessage[] messages) throws IDPMessageHandlerException;

    /** 
     * Вызвано сообщение от сверяемого сервиса об установленной сессии <code>sid</code>. 
     * 
     * @param connector 
     * @param sid   идентификатор сессии 
     * @param ident адрес объекта, с которым устанавливается сессии. 
     * @param props технические параметры сесси. 
     */
    void onSessionOpened(IDPConnector connector, String sid, ObjIdent ident, SessionProps props);

    /** 
     * Вызвано сообщение от сверяемого сервиса о закрытии ранее установленной сессии <code>sid</code>. 
     * 
     * @param connector
     * @param sid   идентификатор сессии 
     * @param ident адрес объекта, с которым устанавливается сессии. 
     * @param props технические параметры сесси. 
     */
    void onSessionClosed(IDPConnector connector, String sid, ObjIdent ident, SessionProps props);

    /** уведомление о физическом установлении соединения.*/
    void onConnectionEstablished(IDPConnector connector);

    /** уведомление о физическом разрыве соединения. */
    void onConnectionLost(IDPConnector connector, boolean exceptionalLost);

    /** Вызвано непосредственно перед постановкой сообщения в очередь сокетной посылки */
    void onSendToPeer(IDPConnector connector, IDPMessage message);

    /** Вызвано сразу после приёма сообщения из сокета */
    boolean onRecvFromPeer(IDPConnector connector, Object message);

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
     * The composite handler routes this only to its storage handler; both stub handlers throw on
     * it.
     */
    void onTouchMemory(IDPConnector connector, Long imei, String tmKey);
}
