/*
 * Runs during each WebSocket handshake to collect client details into a fresh map and store it in
 * the endpoint configuration's user properties under REQUEST_CTX, where
 * WsSessionsManager.putCtxAttributes later reads it. Request headers are read first. Values kept
 * in the HTTP session, or query parameters where the session holds none, only fill keys the
 * headers left unset. Without an HTTP session only headers are used.
 */
package ru.melnonor.sockets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import ru.melnonor.util.CollectionsUtil;
import ru.melnonor.util.Maps;

public class CustomSessionConfigurator extends ServerEndpointConfig.Configurator {

    // values for session http request context
    public static final String REMOTE_HOST = "remote-host";

    public static final String REMOTE_ADDRESS = "remote-address";

    /**
     * Header name whose first value is taken as the client address, ahead of the address stored in
     * the session.
     */
    public static final String FORWARDED_FOR = "X-FORWARDED-FOR";

    public static final String X_IMEI = "x-imei";

    /**
     * Context key for the IMEI; the prefix keeps it distinct from the raw header name x-imei.
     */
    public static final String HTTP_HEADER_X_IMEI = "http-header;" + X_IMEI;

    // Для геолокации
    private static final String GEOLOCATION = "geolocation";
    private static final String HTTP_HEADER_GEOLOCATION = "http-header;" + GEOLOCATION;

    public static final String HTTP_HEADER_ACCEPT_LANGUAGE = "accept-language";

    public static final String REQUEST_CTX = "request_ctx";

    /**
     * Close code 4010 lies in the 4000 to 4999 range the WebSocket protocol leaves to
     * applications; WsSessionFinalizer.closeOnOpen closes with it.
     */
    public static final CloseReason UNAUTHORIZED_REASON = new CloseReason(() -> 4010, "Unauthorized");

    @Override
    public void modifyHandshake(ServerEndpointConfig conf, HandshakeRequest req, HandshakeResponse resp) {
        HttpSession httpSession = (HttpSession) req.getHttpSession();
        Map<String, Object> requestCtx = new HashMap<>();
        if (Maps.isValid(req.getHeaders())) {
            List<String> langHeaders = req.getHeaders().get(HTTP_HEADER_ACCEPT_LANGUAGE);
            if (CollectionsUtil.isValid(langHeaders)) {
                // Only the first value of a multi-valued header is kept, and the same holds for
                // every header and parameter below.
                requestCtx.put(HTTP_HEADER_ACCEPT_LANGUAGE, req.getHeaders().get(HTTP_HEADER_ACCEPT_LANGUAGE).get(0));
            }
            List<String> forwardedHeaders = req.getHeaders().get(FORWARDED_FOR);
            if (CollectionsUtil.isValid(forwardedHeaders)) {
                requestCtx.put(REMOTE_ADDRESS, req.getHeaders().get(FORWARDED_FOR).get(0));
            }
            List<String> xImeiHeaders = req.getHeaders().get(X_IMEI);
            if (CollectionsUtil.isValid(xImeiHeaders)) {
                requestCtx.put(HTTP_HEADER_X_IMEI, req.getHeaders().get(X_IMEI).get(0));
            }
            //Добавляем геолокацию из хедера
            List<String> geolocationHeaders = req.getHeaders().get(GEOLOCATION);
            if (CollectionsUtil.isValid(geolocationHeaders)) {
                requestCtx.put(HTTP_HEADER_GEOLOCATION, req.getHeaders().get(GEOLOCATION).get(0));
            }
        }
        if (httpSession != null) {
            // putIfAbsent lets header values win; when the key is absent it stores the attribute
            // even if that is null, since HashMap accepts null values.
            requestCtx.putIfAbsent(REMOTE_HOST, httpSession.getAttribute(REMOTE_HOST));
            requestCtx.putIfAbsent(REMOTE_ADDRESS, httpSession.getAttribute(REMOTE_ADDRESS));
            // A non-null session attribute blocks the query-parameter fallback, even when a header
            // already set the key and putIfAbsent ignores the attribute.
            if (httpSession.getAttribute(HTTP_HEADER_X_IMEI) != null) {
                requestCtx.putIfAbsent(HTTP_HEADER_X_IMEI, httpSession.getAttribute(HTTP_HEADER_X_IMEI));
            } else {
                if (CollectionsUtil.isValid(req.getParameterMap().get(X_IMEI))) {
                    requestCtx.putIfAbsent(HTTP_HEADER_X_IMEI, req.getParameterMap().get(X_IMEI).get(0));
                }
            }
            if (httpSession.getAttribute(HTTP_HEADER_GEOLOCATION) != null) {
                requestCtx.putIfAbsent(HTTP_HEADER_GEOLOCATION, httpSession.getAttribute(HTTP_HEADER_GEOLOCATION));
            } else {
                if (CollectionsUtil.isValid(req.getParameterMap().get(GEOLOCATION))) {
                    requestCtx.putIfAbsent(HTTP_HEADER_GEOLOCATION, req.getParameterMap().get(GEOLOCATION).get(0));
                }
            }
        }
        // Replaces any earlier context stored under REQUEST_CTX in this configuration's user
        // properties.
        conf.getUserProperties().put(REQUEST_CTX, requestCtx);
    }

}
