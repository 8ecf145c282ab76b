/*
 * Forwards telemetry records to an HTTP SOAP endpoint. consumeInternal turns incoming messages
 * into queue entries, makePacket drains the queue into one request of up to pointsPerPacket
 * coordinate blocks, and send posts it. Only one request is pending at a time: lastPacket and
 * lastMessage hold it until a 200 response, and new entries wait in the queue meanwhile.
 * checkTimeout retries the pending request once resendTimeout has passed since the last attempt,
 * then resumes draining. start must run, with the consumption controller already set, before
 * messages are accepted.
 */
package ru.melnonor.idp.protocol.olimpstroy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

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
import ru.melnonor.idp.protocol.soap.ods.IDPHttpSoapOdsClientConnector;

public class IDPOlimpstroyConnector extends IDPHttpClientConnector
{

    /**
     * Line ending appended after every XML line of the envelopes and packets.
     */
    private static final String NL = new String(new byte[]
    {
        13, 10
    });

    /**
     * Default envelope start. Each header constant has a matching end constant, and makePacket
     * picks both through the same format switch so the tags stay paired.
     */
    private static final String REQ_HEADER
            = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + NL
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + NL
            + "<soapenv:Header/>" + NL
            + "<soapenv:Body>" + NL;

    private static final String REQ_END
            = "</soapenv:Body>" + NL
            + "</soapenv:Envelope>" + NL;

    /**
     * SKUAT envelope, which leaves out the SOAP Header element.
     */
    private static final String REQ_HEADER_SKUAT
            = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + NL
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + NL
            + "<soapenv:Body>" + NL;

    private static final String REQ_END_SKUAT
            = "</soapenv:Body>" + NL
            + "</soapenv:Envelope>" + NL;

    /**
     * TDK envelope, declaring both the env and soapenv prefixes.
     */
    private static final String REQ_HEADER_TDK
            = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + NL
            + "<soapenv:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope\" xmlns:soapenv=\"soapenv\">" + NL
            + "<soapenv:Header/>" + NL
            + "<soapenv:Body>" + NL;

    private static final String REQ_END_TDK
            = "</soapenv:Body>" + NL
            + "</soapenv:Envelope>" + NL;

    private MessageConsumptionController mcc = null;
    private final static Logger LOGGER = Logger.getLogger("ru.melnonor.idp.protocol.IDPOlimpstroyConnector");
    /**
     * Entries waiting to be sent, in arrival order. Entries with a null payload carry no
     * coordinates but still pass through the delivery path.
     */
    private final Deque<IDPMessage> queue = new ConcurrentLinkedDeque<>();
    /**
     * Time of the last send attempt, successful or not; checkTimeout measures resendTimeout from
     * it.
     */
    private Date lastSendDate = new Date();
    private final IDPOutboundMessageHandler outHandler;
    private String format = "";
    private boolean useAccountCode = false;
    private String auth = null;
    private String url = "";
    /**
     * In milliseconds; start sets it from the RESEND_TIMEOUT setting, which is given in seconds.
     */
    private int resendTimeout = 30000;
    /**
     * Body of the pending request; it is empty when the request holds no coordinate blocks.
     */
    private String lastPacket = "";
    /**
     * Last entry polled into the pending request. While this is non-null, a request still awaits a
     * 200 response and no new request is built.
     */
    private IDPMessage lastMessage = null;
    /**
     * Upper limit of coordinate blocks per request; null-payload entries do not count toward it.
     */
    private int pointsPerPacket = 1;

    public IDPOlimpstroyConnector(IDPMessageHandler handler, int id, String name)
    {
        super(handler, id, name);
        // The handler must also implement IDPOutboundMessageHandler, otherwise this cast throws
        // ClassCastException at construction.
        outHandler = (IDPOutboundMessageHandler) handler;
    }

    @Override
    public void start() throws IDPConnectorException
    {
        super.start();
        readWhiteList(null);
        // Any value other than SKUAT or TDK selects the default XML layout.
        format = getString("OLIMPSTROY_FORMAT", "");
        useAccountCode = getString("OBJECT_IDENTIFIER", "IMEI").equals("ID");
        // Converts seconds to milliseconds: the default 30 gives 30000. The int cast applies to
        // the setting before the multiplication.
        resendTimeout = (int) getLong("RESEND_TIMEOUT", 30L) * 1000;
        pointsPerPacket = (int) getLong("POINTS_PER_PACKET", 1L);
        url = getString("URL", "");
        String login = getString("HTTP_LOGIN", "");
        String password = getString("HTTP_PASSWORD", "");
        if (login.length() > 0)
        {
            String up = login + ":" + password;
            // Builds a Basic authentication value from login:password, encoded with the platform
            // default charset. With an empty login, auth is set to null instead.
            auth = "Basic " + DatatypeConverter.printBase64Binary(up.getBytes());
        }
        else
            auth = null;
        // The consumption controller must be set before start; it is used here without a null
        // check. The backlog is replayed only once the settings above are read.
        mcc.onRestore();
    }

    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) throws IDPConnectorException
    {

        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController() throws IDPConnectorException
    {
        return this.mcc;
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException
    {
        // Before start, nothing is queued and 0 is reported as consumed.
        if (!isStarted())
            return 0;

        int consumed = this.consumeInternal(list, rp, tt);
        // A request still waiting for its resend is kept; checkTimeout sends it and then the rest.
        while (lastMessage == null && !queue.isEmpty())
            makePacket();
        return consumed;
    }

    private int consumeInternal(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException
    {
        List<IDPMessage> q = new ArrayList<>();
        for (IDPMessage m : list)
        {
            // Contact records, and records rejected by the white list, become entries with a null
            // payload. They still go through the send path and get reported, but produce no XML.
            if (m.getPayload() instanceof ContactHistoryRec)
            {
                q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
            }
            else
            {
                IDPVoyagerHistoryRec vrec = (IDPVoyagerHistoryRec) m.getPayload();
                if (!outHandler.checkWhiteList(vrec.getImei()))
                {
                    LOGGER.log(Level.FINE, "{0}: drop message by white list: {1}", new Object[]
                    {
                        toString(), vrec.getImei()
                    });
                    q.add(new IDPMessage(m.getProducer(), null, m.getSid(), m.getId()));
                    continue;
                }

                OlimpstroyPacket packet = new OlimpstroyPacket(vrec, useAccountCode);
                LOGGER.log(Level.FINE, "{0} Packet was added to queue: {1}", new Object[]
                {
                    this.toString(), packet
                });
                q.add(new IDPMessage(m.getProducer(), packet, m.getSid(), m.getId()));
            }
        }
        if (q.size() > 0)
            queue.addAll(q);
        // Every input message counts as consumed, whether it got a packet, a null payload, or was
        // dropped by the white list.
        return list.length;
    }

    /**
     * Uses the same format values as the header and footer switches in makePacket, so all three
     * must change together.
     */
    private String getXML(OlimpstroyPacket packet)
    {
        switch (format)
        {
            case "SKUAT":
                return packet.getAsXMLskuat();
            case "TDK":
                return packet.getAsXMLtdk();
            default:
                return packet.getAsXML();
        }
    }

    private void makePacket()
    {
        lastPacket = "";
        switch (format)
        {
            case "SKUAT":
                lastPacket += REQ_HEADER_SKUAT;
                break;
            case "TDK":
                lastPacket += REQ_HEADER_TDK;
                break;
            default:
                lastPacket += REQ_HEADER;
                break;
        }

        lastMessage = null;
        int cnt = 0;
        // Polls until the queue is empty or pointsPerPacket blocks have been added. Example with
        // pointsPerPacket 2 and queue [null, A, B, C]: the null entry is taken without counting, A
        // and B are added, the loop stops with lastMessage = B, and C stays queued.
        while (true)
        {
            IDPMessage mes = queue.poll();
            if (null == mes)
                break;
            lastMessage = mes;
            if (mes.getPayload() == null)
                continue;
            OlimpstroyPacket dpacket = (OlimpstroyPacket) mes.getPayload();
            lastPacket += getXML(dpacket);
            cnt++;
            if (cnt >= pointsPerPacket)
                break;
        }

        switch (format)
        {
            case "SKUAT":
                lastPacket += REQ_END_SKUAT;
                break;
            case "TDK":
                lastPacket += REQ_END_TDK;
                break;
            default:
                lastPacket += REQ_END;
                break;
        }

        // A request made only of null-payload entries is not posted; send then treats the empty
        // body as delivered.
        if (0 == cnt)
            lastPacket = "";

        if (lastMessage != null)
        {
            send();
        }
    }

    private void send()
    {
        if (null == lastMessage)
            return;

        int respCode = 0;

        // Stamped before posting, so a failed post also restarts the resend timer.
        lastSendDate = new Date();

        if (lastPacket.length() > 0)
        {
            try
            {
                LOGGER.log(Level.FINE, "{0} Send Last Packet : {1}", new Object[]
                {
                    toString(), lastPacket
                });
                respCode = sendPost(url, lastPacket, auth);
            }
            catch (Exception ex)
            {
                Logger.getLogger(IDPHttpSoapOdsClientConnector.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
            respCode = 200;

        // On success the pending request is cleared; the callers then build the next one in a loop.
        if (200 == respCode)
        {
            // Only lastMessage, the last entry polled into this request, is passed to onDelivered.
            // Any other response code, or an exception that leaves respCode at 0, keeps the
            // request pending so checkTimeout can resend it unchanged.
            this.getHandler().onDelivered(this, lastMessage);
            lastPacket = "";
            lastMessage = null;
        }
    }

    @Override
    public void checkTimeout()
    {
        Date curDate = new Date();
        // Acts only when more than resendTimeout ms have passed since the last attempt. If nothing
        // is pending, send returns at once and the loop only drains queued entries.
        if (curDate.getTime() - lastSendDate.getTime() > resendTimeout)
        {
            send();
            while (lastMessage == null && !queue.isEmpty())
                makePacket();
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
        // Always reports that this connector uses a white list.
        return true;
    }

}
