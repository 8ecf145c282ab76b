/*
 * Sends data outward as HTTP POST requests and never receives messages. start and stop only toggle
 * the inherited started flag, and consumeMessages logs a warning and reports every message in the
 * list as consumed. sendPost opens a new connection on each call, writes the body as UTF-8 XML,
 * and returns the HTTP status code. The connection is disconnected whether the call succeeds or
 * throws. The message consumption controller is only stored and handed back.
 */
package ru.melnonor.idp.protocol.http;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;

/**
 * IDPConnector implementation for the HTTP protocol.
 * Client part. Can only send POST requests. Does not
 * support receiving messages, so consume method always
 * return "success".
 *
 */
public class IDPHttpClientConnector extends IDPConnector {

    private static final Logger logger = Logger.getLogger(IDPHttpClientConnector.class.getName());
    /**
     * Null until setMessageConsumptionController is called; the getter returns whatever was last
     * stored.
     */
    private MessageConsumptionController mcc = null;

    public IDPHttpClientConnector(IDPMessageHandler p_handler, int id, String name) {
        super(p_handler, id, name, true);
    }
    ;

    @Override
    public void start() throws IDPConnectorException {
        logger.log(Level.INFO, "{0}: starting...", this);
        // There is no transport to open here, so starting only sets the flag.
        started = true;
    }

    @Override
    public void stop() throws IDPConnectorException {
        logger.log(Level.INFO, "{0}: stopping...", this);
        started = false;
    }

    @Override
    protected String customToString() {
        // Wraps the configured URL setting in vertical bars for use in log and text output.
        return "|" + getString("URL") + "|";
    }

    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc)
            throws IDPConnectorException {
        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController()
            throws IDPConnectorException {
        return this.mcc;
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt)
            throws IDPConnectorException {
        logger.log(Level.WARNING, "{0}: consumeMessages method does not supported", this);
        // Reports the whole batch as consumed without sending anything, for example 3 for a list
        // of three messages.
        return list.length;
    }

    /**
     * Takes an absolute URL and an optional Authorization header value, which is used verbatim
     * when not null. It returns the response status code, and any connection or I/O failure
     * propagates to the caller.
     */
    public int sendPost(String url, String postData, String auth) throws Exception {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        // The declared UTF-8 charset matches the encoding used when the body is written below.
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (auth != null) {
            con.setRequestProperty("Authorization", auth);
        }

        // Send post request
        con.setDoOutput(true);
        try {
            // getOutputStream needs setDoOutput(true) to have been called first, and it opens the
            // connection.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());

            try {
                wr.write(postData.getBytes(StandardCharsets.UTF_8));
                wr.flush();
            } finally {
                // Closing in finally ends the request body even if the write fails.
                wr.close();
            }
            logger.log(Level.FINE, "{0}: SEND POST: {1}", new Object[]{this, postData});

            // Reading the status code completes the exchange and returns the status line's code,
            // such as 200.
            int respCode = con.getResponseCode();
            logger.log(Level.FINE, "{0}: RESPONSE CODE: {1}", new Object[]{this, respCode});
            return respCode;
        } finally {
            // Releases the connection on both the success path and the exception path.
            con.disconnect();
        }
    }
}
