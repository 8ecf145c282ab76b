/*
 * Forwards accepted messages as SOAP storeTelemetryList requests over HTTP, one request per
 * telemetry point. consumeMessages turns each incoming message into a queue entry, with an
 * AsuOdsPacket payload for white-listed Voyager records and a null payload otherwise. sendNext
 * then drains the shared deque in order until a post fails, and puts the failed entry back at the
 * head. checkTimeout reruns sendNext once RESEND_TIMEOUT has passed since the last attempt, so
 * failed entries are retried. setMessageConsumptionController must be called before start, because
 * start uses the controller.
 */
package ru.melnonor.idp.protocol.soap.ods;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.http.IDPHttpClientConnector;

public class IDPHttpSoapOdsClientConnector extends IDPHttpClientConnector 
{
    private MessageConsumptionController mcc = null;
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.http.IDPTcpSoapOdsClientConnector");

    /**
     * Entries keep their arrival order, and null-payload entries stay in it alongside the packets.
     */
    private final Deque<IDPMessage> queue = new ConcurrentLinkedDeque<>();
    private final static String HEADER =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" 
                                        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " 
                                        + "xmlns:web=\"http://webservice.telemetry.udo.fors.ru/\" " 
                                        + "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n";
    private final static String END_HEADER =  "</soapenv:Envelope>\n";
    /**
     * Time of the latest sendNext attempt, set whether or not anything was sent; checkTimeout
     * measures from it.
     */
    private Date lastSendDate = new Date();     // последняя дата отправки
    private final IDPOutboundMessageHandler outHandler;



    public IDPHttpSoapOdsClientConnector(IDPMessageHandler handler, int id, String name) 
    {
        super(handler, id, name);
        // The handler must be an IDPOutboundMessageHandler, because all white-list calls go
        // through it.
        outHandler = (IDPOutboundMessageHandler) handler;
    }

    @Override
    public void start() throws IDPConnectorException 
    {
        super.start(); 
        // mcc is null until setMessageConsumptionController runs, so calling start before it fails
        // here.
        mcc.onRestore();
        readWhiteList(null);    // читаем список разрешенный IMEI
    }
    
    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) throws IDPConnectorException 
    {
        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController() throws IDPConnectorException 
    {
        return mcc;
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException 
    {
        if (!isStarted())
        {
            logger.log(Level.FINE, "{0} DEBUG consumeMessages CONNECTOR DOES NOT STARTED",
                    new Object[]{toString()});
            return 0;
        }
        
        int consumed = consumeInternal(list, rp, tt);
        
        sendNext();                                 // запускает отправку сообщений

        return consumed;
    }
    
    private int consumeInternal(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException 
    {
        List<IDPMessage> q = new ArrayList<>();

        for (IDPMessage m : list) 
        {
            // Contact records are queued with a null payload, so sendNext skips them without a
            // request, but they can still be the message passed to onDelivered.
            if (m.getPayload() instanceof ContactHistoryRec) 
            {   // записи Contact не передаются, ставятся в очередь без данных
                q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
            }  
            else 
            {
                // Any payload other than ContactHistoryRec must be an IDPVoyagerHistoryRec, or
                // this cast throws.
                IDPVoyagerHistoryRec vrec = (IDPVoyagerHistoryRec) m.getPayload();                
                // Фильтр пакетов по списку разрешенных устройств
                if (!outHandler.checkWhiteList(vrec.getImei())) 
                {
                    logger.log(Level.FINE, "{0}: drop message by white list: {1}", new Object[]{toString(), vrec.getImei()});
                    q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                } 
                else 
                {
                    AsuOdsPacket packet = new AsuOdsPacket(vrec);
                    logger.log(Level.FINE, "{0} Packet was added to queue: {1}", new Object[]{toString(), packet});
                    q.add(new IDPMessage(m.getProducer(), packet, m.getSid(), m.getId()));
                }
            }
        }
        
        if (q.size() > 0) 
        {
            queue.addAll(q);
        }
        
        // Every input message is reported as consumed, including dropped ones, since each one has
        // been queued.
        return list.length;
    }
    
    private void sendNext() 
    {
        IDPMessage last = null;
        
        lastSendDate = new Date();
        
        for (;;) 
        {
            IDPMessage mes = queue.poll();                      // получаем сообщение из очереди
            
            if (null == mes) 
            {
                break;
            }
            
            // A null payload counts as delivered without a request. On a failed post the entry
            // goes back to the head, so order is kept for the retry.
            if (mes.getPayload() != null && !sendSoapMes((AsuOdsPacket)mes.getPayload())) 
            {
                queue.addFirst(mes);                            // возвращаем неотправленное сообщение в начало очереди
                break;
            }
            
            last = mes;
        }
        
        if (last != null) 
        {
            // The handler is called once per pass, with only the last entry that was sent or
            // skipped. If the first entry fails, the handler is not called.
            getHandler().onDelivered(this, last);               // уведомляем обработчик о доставленных сообщениях
        }
    }
    
    private boolean sendSoapMes(AsuOdsPacket packet)
    {
        String mes = HEADER;
        
        mes += "    <soapenv:Body>\n";
        mes += "        <web:storeTelemetryList xmlns=\"http://webservice.telemetry.udo.fors.ru/\">\n";
        mes += packet.getAsXML("            ");
        mes += "        </web:storeTelemetryList>\n";        
        mes += "    </soapenv:Body>\n";
   
        mes += END_HEADER;
        
        try 
        {
            int respCode = sendPost(getString("URL"), mes, null);
            logger.log(Level.FINE, "{0} sendSoapMes RESP CODE: {1}", new Object[]{toString(), respCode});
            
            // Only HTTP 200 counts as success; other codes and exceptions return false, which
            // leaves the packet queued.
            return 200 == respCode;
        } 
        catch (Exception ex) 
        {
            Logger.getLogger(IDPHttpSoapOdsClientConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return false;
    }
    
    
    @Override
    public void checkTimeout() 
    {
        // The setting is in seconds, default 30, converted to milliseconds, so 30 gives 30000.
        int timeout = (int) getLong("RESEND_TIMEOUT", 30L) * 1000;   
        Date curDate = new Date();
        
        if (curDate.getTime() - lastSendDate.getTime() > timeout) 
        {
            sendNext();
        }
    }
    
    @Override
    public void readWhiteList(Map<String, Object> source) 
    {
        outHandler.readWhiteList(this, source);
    }

    @Override
    public boolean isWhiteList() 
    {
        // Always true, so this connector always filters by its white list.
        return true;
    }


}
