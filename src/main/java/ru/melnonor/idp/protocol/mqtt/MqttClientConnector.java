/*
 * Publishes the JSON payloads of routed IDP messages to an MQTT broker, with one topic per IMEI.
 * consumeMessages sorts each batch by message id, appends it to a shared queue and schedules
 * doSend. doSend drains the queue in order, publishes each JsonRawData payload and reports the
 * last handled message to the handler through onDelivered. start must run first: it reads QOS and
 * RETAIN, connects the Paho client and sets the started flag that consumeMessages and doSend both
 * check. A message that fails on a disconnect or a publish error goes back to the head of the
 * queue for a later run.
 */
package ru.melnonor.idp.protocol.mqtt;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Deque;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.protocol.common.JsonRawData;

@SuppressWarnings("LoggerStringConcat")
public class MqttClientConnector extends IDPConnector {

    private static final Logger  logger = Logger.getLogger(MqttClientConnector.class.getName());
    
    /**
     * Returns rawData without the masterImei key of its top-level energy object, rebuilding the
     * object with all other keys, e.g. {"energy":{"masterImei":1,"v":2},"t":3} becomes
     * {"energy":{"v":2},"t":3}. Input without energy.masterImei is returned unchanged rather than
     * re-serialized. Invalid JSON surfaces as JsonParsingException, and an energy value that is
     * not an object as ClassCastException; doSend catches both.
     */
    private static String removeMasterImei(String rawData) throws JsonParsingException, IOException {
        boolean removed = false;
        String s;
        try (JsonReader reader = Json.createReader(new StringReader(rawData))) {
            JsonObject origin = reader.readObject();
            JsonObjectBuilder builder = Json.createObjectBuilder();
            for (Map.Entry<String, JsonValue> entry : origin.entrySet()) {
                if (entry.getKey().equals("energy")) {
                    JsonObject energy = (JsonObject) entry.getValue();
                    if (energy.containsKey("masterImei")) {
                        JsonObjectBuilder eBuilder = Json.createObjectBuilder();
                        for (Map.Entry<String, JsonValue> e : energy.entrySet()) {
                            if ("masterImei".equals(e.getKey())) {
                                removed = true;
                                continue;
                            }
                            eBuilder.add(e.getKey(), e.getValue());
                        }
                        builder.add("energy", eBuilder.build());
                    } else {
                        builder.add(entry.getKey(), entry.getValue());
                    }
                } else {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
            if (!removed)
                return rawData;
            JsonObject modified = builder.build();
            try (Writer writer = new StringWriter()) {
                Json.createWriter(writer).write(modified);
                s = writer.toString();
            }
        }
        return s;
    }
    
    /**
     * Random client id from Paho, fixed for the life of this connector and reused on every start.
     */
    private final String publisherId = MqttClient.generateClientId();
    /**
     * Pending messages: consumeMessages appends at the tail, and doSend polls from the head or
     * pushes a failed message back there. The deque is thread-safe because producers add to it
     * without holding the doSend lock.
     */
    private final Deque<IDPMessage> queue = new ConcurrentLinkedDeque<>();
    
    private IMqttClient publisher;

    /**
     * Ten-thread pools built from the container's thread factory; mqttExecutor is handed to the
     * Paho client, and senderExecutor runs doSend tasks.
     */
    private final ScheduledThreadPoolExecutor senderExecutor;
    private final ScheduledThreadPoolExecutor mqttExecutor;

    private MessageConsumptionController mcc;
    
    private int qos;
    private boolean retain;

    public MqttClientConnector(IDPMqttOutboundHandler idpMqttOutboundHandler, Integer id, String name, ManagedThreadFactory factory) {
        super(idpMqttOutboundHandler, id, name, true);
        this.mqttExecutor = new ScheduledThreadPoolExecutor(10, factory);
        this.senderExecutor = new ScheduledThreadPoolExecutor(10, factory);
    }


    @Override
    public void start() throws IDPConnectorException {
        logger.log(Level.INFO, "{0}: starting...", this);
        try {
            // Read once per start; out-of-range values fall back to QOS 0 and no retain.
            qos = getQos();
            retain = isRetain();
            publisher = new MqttClient("tcp://"
                    .concat(getString("HOST")
                    .concat(":")
                    .concat(getString("PORT"))), publisherId, new MemoryPersistence(), mqttExecutor);
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session is requested only for QOS 0; for QOS 1 or 2 the MQTT broker keeps
            // session state across reconnects.
            options.setCleanSession(qos == 0);
            options.setAutomaticReconnect(true);
            options.setUserName(getString("MQTT_USER"));
            // A missing password makes toCharArray throw, and this is reported as a failed
            // connection like any other error.
            options.setPassword(getString("MQTT_PASSWORD").toCharArray());
            options.setConnectionTimeout((int) getLong("CONNECTION_TIMEOUT"));
            publisher.connect(options);
        } catch (Exception e) {
            throw new IDPConnectorException("Could not establish MQTT connection", e);
        }
        // started is set only after a successful connect. The consumption controller, if one was
        // set, is then told through onRestore.
        started = true;
        if (mcc != null)
            mcc.onRestore();
        logger.log(Level.INFO, "{0}: started. Client id = {1}", new Object[]{this, publisherId});
    }

    @Override
    public void stop() throws IDPConnectorException {
        logger.log(Level.INFO, "{0}: stopping...", this);
        // Disconnect is attempted only for a connected client. A failure is logged, the connector
        // is still marked stopped, and queued messages stay in the queue.
        if (publisher != null && publisher.isConnected()) {
            try {
                publisher.disconnect();
            } catch (MqttException e) {
                logger.log(Level.WARNING, "{0}: exception when trying to disconnect MQTT: {1}", new Object[]{this, e.getMessage()});
            }
        }
        started = false;
        logger.log(Level.INFO, "{0}: stopped. Client id = {1}", new Object[]{this, publisherId});
    }

    @Override
    public void setMessageConsumptionController(MessageConsumptionController mcc) throws IDPConnectorException {
        this.mcc = mcc;
    }

    @Override
    public MessageConsumptionController getMessageConsumptionController() throws IDPConnectorException {
        return mcc;
    }

    @Override
    @SuppressWarnings("AssignmentToLocal")
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        // Accepts only batches routed from the JSON protocol or with no from_protocol set; any
        // other batch returns 0 and is not queued.
        boolean accept = "JSON".equals(rp.getString("from_protocol")) || rp.getString("from_protocol") == null;
        if (!accept) {
            logger.log(Level.WARNING, "{0} received IDP messages in size of {1} from unsupported protocol {2}", new Object[]{this, list.length, rp.getString("from_protocol")});
            return 0;
        } else {
            logger.log(Level.FINE, "{0} received IDP messages in size of {1} from protocol {2}", new Object[]{this, list.length, rp.getString("from_protocol")});
        }
        if (!isStarted()) {
            logger.log(Level.WARNING, "{0} connector does not started", this); 
            return 0;
        }
        int count = 0;
        // The one-element array is a counter the lambda can change. count is assigned only after
        // the stream finishes, so an exception returns 0 even if part of the batch was already
        // queued.
        int[] c = new int[1];
        try {
            Stream.of(list)
                  .sorted((m1, m2)->{
                      return m1.getId().compareTo(m2.getId());
                  })
                  .forEach(
                          m->{
                              queue.add(m);
                              c[0]++;
                          }
                  );
            count = c[0];
        } catch (Exception e) {
            logger.log(Level.WARNING, "{0} can not queue all messages. got {1}, queued {2}", new Object[]{this, list.length, count});
        }
        logger.log(Level.INFO, "{0} total queue size: {1}", new Object[]{this, queue.size()});
        // A sender is started whenever messages are queued. doSend is synchronized, so senders run
        // one at a time and publish in queue order.
        if (!queue.isEmpty()) {
            senderExecutor.execute(() -> {
                doSend();
            });
        }
        return count;
    }
    
    /**
     * Synchronized so only one sender drains the queue at a time; a run that finds the queue empty
     * does nothing. last holds the most recently handled message, published or skipped, and only
     * that one is passed to onDelivered.
     */
    private synchronized void doSend() {
        if (!isStarted()) {
            logger.log(Level.WARNING, "{0} connector does not started", this);
            return;
        }
        IDPMessage m;
        IDPMessage last = null;
        while ((m = queue.poll()) != null) {
            // A payload that is not JSON is counted as handled without being published.
            if (!(m.getPayload() instanceof JsonRawData)) {
                last = m;
                logger.log(Level.FINE, "{0} skipping publishing not JsonRawData message: {1}", new Object[]{this, m});
            } else {
                JsonRawData jrd = (JsonRawData) m.getPayload();
                long imei = jrd.getImei();
                // Falls back to the login field when rawData is null; a value still null or empty
                // is skipped as handled.
                String rawData = Optional.ofNullable(jrd.getRawData()).orElse(jrd.getLogin());
                try {
                    if ((rawData == null) || rawData.isEmpty()) {
                        last = m;
                        logger.log(Level.FINE, "{0} skipping publishing message with no rawData: {1}", new Object[]{this, m});
                        continue;
                    }
                    if (jrd.hasMasterImei()) {
                        try {
                            rawData = removeMasterImei(rawData);
                        } catch (JsonParsingException e) {
                            logger.log(Level.WARNING, "{0} cannot publish message due to rawData is not JSON: {1}", new Object[]{this, rawData});
                            last = m;
                            continue;
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "{0} cannot publish message due to error while processing JSON: {1}; {2}", new Object[]{this, rawData, e});
                            last = m;
                            continue;
                        }
                    }
                    // When the client is disconnected, the loop returns without calling
                    // onDelivered. This message and the rest stay queued until a later
                    // consumeMessages starts a sender.
                    if (publisher.isConnected()) {
                        // Example: IMEI 123 is published to topic IDP/123/json as UTF-8 bytes,
                        // with the qos and retain read in start.
                        String topic = MqttProtocol.buildTopicName(imei);
                        publisher.publish(topic, rawData.getBytes(StandardCharsets.UTF_8), qos, retain);
                        logger.log(Level.INFO, "{0} successfully publish {1} to topic {2}; qos={3}; retain={4}", new Object[]{this, rawData, topic, qos, retain});
                        last = m;
                    } else {
                        logger.log(Level.WARNING, "{0} publisher is not connected", this);
                        queue.addFirst(m);
                        return;
                    }
                } catch (Exception e) {
                    // A failed publish does not update last; the message goes back to the head of
                    // the queue and the run ends.
                    logger.log(Level.WARNING, "{0} can not send. rawData: {1}; IDPMessage: {2}; error: {3}", new Object[]{this, rawData, m, e});
                    queue.addFirst(m);
                    break;
                }
            }
        }
        // Also runs after a break on a publish error, so messages handled earlier in the same run
        // are still reported.
        if (last != null) {
            getHandler().onDelivered(this, last);
        }
    }

    @Override
    protected String customToString() {
        // Renders |HOST:PORT| with missing values left empty, e.g. |:| when neither is set.
        return "|"
                .concat(Optional.ofNullable(getString("HOST")).orElse(""))
                .concat(":")
                .concat(Optional.ofNullable(getString("PORT")).orElse(""))
                .concat("|");
    }

    private int getQos() {
        // Values outside 0..2 fall back to 0; e.g. 3 logs a warning and the connector publishes at
        // QOS 0.
        int qos = (int) getLong("QOS");
        if (qos < 0 || qos > 2) {
            logger.log(Level.WARNING, "{0} invalid QOS value specified: {1}", new Object[]{this, qos});
            qos = 0;
        }
        return qos;
    }
    
    private boolean isRetain() {
        // Only 0 and 1 are valid, and anything else counts as 0, so retain is true only for
        // exactly 1.
        long ret = getLong("RETAIN");
        if (ret != 0 && ret != 1) {
            logger.log(Level.WARNING, "{0} invalid RETAIN value specified: {1}", new Object[]{this, ret});
            ret = 0;
        }
        return ret == 1;
    }
}
