/*
 * Forwards routed device records to an HTTP metrics server and keeps that server told which of its
 * listed devices are connected. consumeMessages sorts incoming messages by id, appends them to a
 * shared concurrent queue and starts doSend on the sender pool when no sender task is active.
 * doSend drains the queue, posts each record holding an "energy" object to a per-IMEI history
 * endpoint, and reports the last processed message to the handler. start builds the JAX-RS client
 * and calls requestMetricsServer, which fetches the device and detector IMEI lists, posts
 * connection status and auth data, clears the error flag and reschedules itself 60 seconds later.
 * The shared hasError flag, set by failed requests, blocks both queueing and sending until a later
 * status exchange clears it.
 */
package ru.melnonor.idp.connector.metrics;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.net.ssl.SSLContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import ru.melnonor.idp.connector.DeviceControlService;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.http.IDPHttpClientConnector;

/**
 * HTTP client connector
 * 
 */
public class IDPMetricsClientConnector extends IDPHttpClientConnector {

    /**
     * Filled by consumeMessages and drained by doSend on sender threads, so it must be a
     * concurrent queue.
     */
    private final Queue<IDPMessage> queue;
    private static final Logger LOG = Logger.getLogger(IDPMetricsClientConnector.class.getName());

    /**
     * Cleared and refilled in place by each requestMetricsServer run; the getters return these
     * live lists, not copies.
     */
    private final List<Long> devicesImeiList = new ArrayList<>();
    private final List<Long> detectorsImeiList = new ArrayList<>();

    private Client client;
    private String baseUrl;
    /**
     * Milliseconds, derived in start from the RESEND_TIMEOUT property given in seconds.
     */
    private int resendTimeout;
    /**
     * Time of the last delivery report, starting at construction time; checkTimeout measures the
     * restart delay from it.
     */
    private Date lastSendDate = new Date();

    /**
     * metrixInfoExecutor runs the repeating requestMetricsServer poll, senderExecutor runs doSend.
     */
    private final ScheduledThreadPoolExecutor metrixInfoExecutor;
    private final ScheduledThreadPoolExecutor senderExecutor;
    /**
     * Handle of the next pending status poll; replaced on every poll and cancelled by stop.
     */
    private ScheduledFuture<?> metricsPoll;

    private final DeviceControlService deviceControlService;

    /**
     * Cached WebTarget per IMEI; targets belong to the current client, so the map is cleared
     * whenever that client is closed or replaced.
     */
    private final ConcurrentHashMap<Long, WebTarget> targets;

    /**
     * Set by any failed request; while true, consumeMessages accepts nothing and doSend sends
     * nothing.
     */
    private final AtomicBoolean hasError = new AtomicBoolean(false);

    public IDPMetricsClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory, DeviceControlService deviceControlService) {
        super(handler, id, name);
        // Both pools have 10 core threads made by the container's managed thread factory.
        metrixInfoExecutor = new ScheduledThreadPoolExecutor(10, factory);
        senderExecutor = new ScheduledThreadPoolExecutor(10, factory);
        this.deviceControlService = deviceControlService;
        this.queue = new ConcurrentLinkedQueue<>();
        this.targets = new ConcurrentHashMap<>();
    }

    public List<Long> getDevicesImeiList() {
        return devicesImeiList;
    }

    public List<Long> getDetectorsImeiList() {
        return detectorsImeiList;
    }

    @Override
    public int consumeMessages(IDPMessage[] list, RoutingProperties rp,
            IDPTranslationTable tt) throws IDPConnectorException {
        // Returning 0 tells the caller that none of the messages were accepted.
        if (!isStarted() || hasError.get()) {
            LOG.log(Level.WARNING, "--- {0} illegal state when queuing data. isStarted: {1}, hasError: {2}", new Object[] { this, isStarted(), hasError });
            return 0;
        }
        int count = 0;
        // A one-element array lets the lambda count; count is copied only after the whole stream
        // finishes, so if an exception occurs the log reports 0 queued even when some messages
        // were added.
        int[] c = new int[1];
        try {
            // Messages enter the queue in ascending id order, e.g. ids 7, 3, 5 are queued as 3, 5,
            // 7.
            Stream.of(list)
                    .sorted((m1, m2) -> (int) (m1.getId().compareTo(m2.getId())))
                    .forEach(m -> {
                        queue.add(m);
                        c[0]++;
                    });
            count = c[0];
        } catch (Exception e) {
            LOG.log(Level.WARNING, "--- {0} can not queue all messages. got {1}, queued {2}", new Object[] { this, list.length, count });
        }
        LOG.log(Level.INFO, "--- {0} total queue size: {1}", new Object[] { this, queue.size() });
        // A sender is started only when none is active; a running doSend keeps polling until the
        // queue is empty, so it also picks up messages added meanwhile.
        if (senderExecutor.getActiveCount() == 0) {
            senderExecutor.execute(this::doSend);
        }
        return count;
    }

    private void doSend() {
        if (!isStarted() || hasError.get()) {
            LOG.log(Level.WARNING, "--- {0} illegal state when sending data. isStarted: {1}, hasError: {2}", new Object[] { this, isStarted(), hasError });
            return;
        }
        // Last message processed without error; messages skipped for a wrong payload type or empty
        // rawData never become it.
        IDPMessage sent = null;
        IDPMessage m;
        // Runs until the queue is empty or the first failure; the failing message has already been
        // polled off the queue.
        while ((m = queue.poll()) != null) {
            if (!(m.getPayload() instanceof ContactHistoryRec)) {
                continue;
            }
            String rawData = null;
            // The record's own IMEI is the default target, replaced by energy.masterImei when
            // present, e.g. a record from 111 with masterImei 222 is posted to /history/222.
            long imei = ((ContactHistoryRec) m.getPayload()).imei;
            try {
                rawData = ((ContactHistoryRec) m.getPayload()).rawData;
                if (rawData == null || rawData.isEmpty()) {
                    continue;
                }
                JsonReader reader = Json.createReader(new StringReader(rawData));
                JsonObject jo = reader.readObject();
                if (jo.containsKey("energy")) {
                    JsonObject energy = jo.getJsonObject("energy");
                    if (energy.containsKey("masterImei")) {
                        imei = energy.getJsonNumber("masterImei").longValue();
                    }
                    // The server receives a JSON array holding the single record, e.g.
                    // [{"energy":{...}}].
                    JsonArrayBuilder arb = Json.createArrayBuilder();
                    arb.add(jo);
                    JsonArray ar = arb.build();
                    if (ar.isEmpty()) {
                        continue;
                    }
                    // Concatenation calls the array's toString, which yields its JSON text.
                    String entity = "" +  ar;
                    LOG.log(Level.FINE, "Trying to post {0} to {1}", new Object[] { entity, baseUrl + "/history/" + imei });
                    Response resp = null;

                    // Targets are created lazily once per IMEI and reused for later records of
                    // that IMEI.
                    WebTarget target = targets.get(imei);
                    if (target == null) {
                        target = client.target(baseUrl + "/history/" + imei);
                        targets.put(imei, target);
                    }
                    resp = target.request(MediaType.APPLICATION_JSON).buildPost(Entity.entity(entity, MediaType.APPLICATION_JSON)).invoke();
                    resp.close();
                    // Only 200 and 204 count as success; any other status sets hasError and ends
                    // the loop, leaving the rest queued until requestMetricsServer clears the flag
                    // and restarts the sender.
                    if (resp.getStatus() != Response.Status.OK.getStatusCode() && resp.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                        hasError.set(true);
                        LOG.log(Level.WARNING, "--- {0} can not post data to: {1} status: {2}", new Object[] { this, baseUrl + "/" + imei, resp.getStatus() });
                        break;
                    }
                }
                // Records without an "energy" key also reach this point, so they count as
                // delivered without any request.
                sent = m;

            } catch (Exception e) {
                // Covers JSON parse errors, a non-numeric masterImei and transport failures alike;
                // each sets hasError and ends the run.
                LOG.log(Level.WARNING, "!!! can not send.  rawData: " + rawData + " IDPMessage: " + m, e);
                hasError.set(true);
                break;
            }
        }
        // The handler gets one report per run, for the last processed message only, and the resend
        // clock restarts.
        if (sent != null) {
            getHandler().onDelivered(this, sent);
            lastSendDate = new Date();
        }
    }

    @Override
    public void start() throws IDPConnectorException {
        // Jersey client timeouts: 10 s to connect, 60 s to read.
        ClientBuilder cbuilder = ClientBuilder.newBuilder();
        cbuilder.property("jersey.config.client.connectTimeout", 10000);
        cbuilder.property("jersey.config.client.readTimeout", 60000);
        try {
            baseUrl = getString("URL");
            if (baseUrl == null) {
                throw new IllegalArgumentException("no url specified");
            }
            // E.g. RESEND_TIMEOUT 45 gives 45000 ms; when the property is absent the default 30
            // gives 30000 ms.
            resendTimeout = (int) getLong("RESEND_TIMEOUT", 30L) * 1000; // seconds to millis
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, null, new SecureRandom());
            cbuilder.sslContext(ctx);
            // A restart replaces the client, and cached targets are dropped because they were
            // built from the old one.
            if (client != null) {
                client.close();
            }
            targets.clear();
            client = cbuilder.build();
            // The Basic auth filter is registered only when both USER and PASSWORD are set.
            if (getString("USER") != null && getString("PASSWORD") != null) {
                client.register(new Authenticator(getString("USER"), getString("PASSWORD")));
            }
            // Server failures raised as WebApplicationException are caught inside, so start
            // returns normally when the server is unreachable; started becomes true there only
            // after a successful status exchange.
            requestMetricsServer();
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            throw new IDPConnectorException("Can not initialize HTTP client", ex);
        }
        LOG.log(Level.INFO, "--- {0} started: {1}", new Object[] { this, started });
    }

    /**
     * Synchronized so the call from start and scheduled runs never overlap, and metricsPoll is
     * replaced consistently with the cancel in stop.
     */
    private synchronized void requestMetricsServer() {
        try {
            LOG.log(Level.INFO, "--- {0} request metrics server. isStarted: {1}, hasError: {2}", new Object[] { this, isStarted(), hasError });

            Response resp;
            try {
                // A failed or non-200 list request sets hasError, halting sending until a later
                // poll succeeds.
                resp = client
                        .target(baseUrl + "/devices/list")
                        .request(MediaType.APPLICATION_JSON)
                        .buildGet()
                        .invoke();
            } catch (Exception e) {
                hasError.set(true);
                throw new WebApplicationException("can not request server " + baseUrl + "/devices/list", e);
            }
            if (resp.getStatus() != Response.Status.OK.getStatusCode()) {
                hasError.set(true);
                throw new WebApplicationException("can not get imeis from " + baseUrl + "/devices/list status:" + resp.getStatus(), resp.getStatus());
            }

            // The body is read as an object whose "detectors" and "devices" arrays hold numeric
            // IMEIs.
            JsonObject respObject = resp.readEntity(JsonObject.class);
            // todo: check response content

            JsonArray detectorsImei = respObject.getJsonArray("detectors");
            detectorsImeiList.clear();
            for (JsonValue imei : detectorsImei) {
                detectorsImeiList.add(((JsonNumber) imei).longValue());
            }

            JsonArray devicesImei = respObject.getJsonArray("devices");
            devicesImeiList.clear();
            for (JsonValue imei : devicesImei) {
                devicesImeiList.add(((JsonNumber) imei).longValue());
            }

            // Status payload shape: {"idpHost":..., "idpPort":..., "devices":{"<imei>":auth},
            // "detectors":{"<imei>":auth}}; only listed IMEIs that are currently connected appear.
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("idpHost", deviceControlService.getConfig().getString("ru.melnonor.idp.host"));
            builder.add("idpPort", deviceControlService.getConfig().getInteger("ru.melnonor.idp.port").intValue());

            JsonObjectBuilder devicesJob = Json.createObjectBuilder();
            LOG.log(Level.INFO, "--- {0} devices imei list: {1}", new Object[] { this, devicesImei });
            for (Long imei : devicesImeiList) {
                if (deviceControlService.isDeviceConnected(imei)) {
                    devicesJob.add("" + imei, deviceControlService.getDeviceAuth(imei.longValue()));
                }

            }
            builder.add("devices", devicesJob);

            JsonObjectBuilder detectorsJob = Json.createObjectBuilder();
            LOG.log(Level.INFO, "--- {0} detectors imei list: {1}", new Object[] { this, detectorsImei });
            for (Long imei : detectorsImeiList) {
                if (deviceControlService.isDeviceConnected(imei)) {
                    detectorsJob.add("" + imei, deviceControlService.getDeviceAuth(imei.longValue()));
                }

            }
            builder.add("detectors", detectorsJob);
            JsonObject entity = builder.build();

            try {
                resp = client
                        .target(baseUrl + "/devices/set-status")
                        .request(MediaType.APPLICATION_JSON)
                        .buildPost(Entity.entity(entity, MediaType.APPLICATION_JSON))
                        .invoke();
            } catch (Exception e) {
                hasError.set(true);
                throw new WebApplicationException("can not request server " + baseUrl + "/devices/set-status", e);
            }
            // Only 204 is accepted here; this status check throws without setting hasError.
            if (resp.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                throw new WebApplicationException("can not post status to " + baseUrl + "/detectors/set-status status:" + resp.getStatus(), resp.getStatus());
            }
            LOG.log(Level.INFO, "--- {0} status sent to metrics server: {1}", new Object[] { this, entity });

            // Recovery path: marks the connector started and asks the consumption controller to
            // restore messages. consumeMessages takes nothing while hasError is set, so it is
            // cleared before the replay. If the restore throws, started is reset and hasError set.
            if (!isStarted() || hasError.get()) {
                try {
                    started = true;
                    hasError.set(false);
                    if (getMessageConsumptionController() != null) {
                        getMessageConsumptionController().onRestore();
                    }
                } catch (Exception ex) {
                    started = false;
                    hasError.set(true);
                    LOG.log(Level.WARNING, "can not consume messages from DB.", ex);
                    return;
                }
            }
            // Reached after every successful exchange, so the error flag is cleared on the normal
            // path too.
            hasError.set(false);
            LOG.log(Level.INFO, "--- {0} senderExecutor.getActive(): {1}, queue.size: {2}", new Object[] { this, senderExecutor.getActiveCount(), queue.size() });

            // Restarts sending for messages left queued after an earlier failure.
            if (senderExecutor.getActiveCount() == 0 && queue.size() > 0) {
                senderExecutor.execute(this::doSend);
            }
        } catch (WebApplicationException ex) {
            LOG.log(Level.WARNING, "--- Can not communicate with metrics server.", ex);
        } finally {
            // The finally block reschedules after both success and failure, so polling continues
            // every 60 seconds; the previous future is cancelled first so a direct call from start
            // does not leave two polls pending.
            if (metricsPoll != null) {
                metricsPoll.cancel(false);
            }
            metricsPoll = metrixInfoExecutor.schedule(() -> requestMetricsServer(), 60, TimeUnit.SECONDS);
        }
    }

    @Override
    public void stop() throws IDPConnectorException {
        // Cancels the pending status poll and drops pending sender runs. A running sender
        // finishes its current work. The executors stay usable for a later start.
        synchronized (this) {
            // Synchronized with requestMetricsServer so the cancelled future is the current one.
            if (metricsPoll != null) {
                metricsPoll.cancel(false);
            }
        }
        // Removes only pending sender tasks.
        senderExecutor.getQueue().clear();
        detectorsImeiList.clear();
        queue.clear();
        if (client != null) {
            client.close();
        }
        targets.clear();
        client = null;
        // While stopped, checkTimeout may start the connector again.
        started = false;
        hasError.set(false);
        LOG.log(Level.INFO, "--- {0} started: {1}", new Object[] { this, started });
    }

    @Override
    public void checkTimeout() {
        // Acts only while stopped: restarts once more than resendTimeout ms have passed since the
        // last delivery, e.g. with 30000 ms and a delivery 31 s ago, start is called. Exceptions
        // from start are dropped, so the next check retries.
        if (isStarted()) {
            return;
        }
        try {
            Date curDate = new Date();
            if (curDate.getTime() - lastSendDate.getTime() > resendTimeout) {
                this.start();
            }
        } catch (IDPConnectorException e) {

        }
    }

    /**
     * Adds a Basic Authorization header to every request of the client it is registered on.
     */
    public class Authenticator implements ClientRequestFilter {
        private final String user;
        private final String password;

        public Authenticator(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        public void filter(ClientRequestContext requestContext) throws IOException {
            MultivaluedMap<String, Object> headers = requestContext.getHeaders();
            final String basicAuthentication = getBasicAuthentication();
            headers.add("Authorization", basicAuthentication);

        }

        private String getBasicAuthentication() {
            // E.g. user "a" and password "b" give "a:b", encoded as "YTpi", so the header is
            // "Basic YTpi".
            String token = this.user + ":" + this.password;
            String auth = new String(Base64.getEncoder().encode(token.getBytes(Charset.forName("UTF8"))));
            return "Basic " + auth;
        }
    }
}
