package ru.melnonor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import ru.melnonor.util.i18n.ResourceException;

class RequestHandlerTest {

    @Test
    void securityErrorIsUnauthorizedWithBundleText() {
        Map<String, Object> error = new LinkedHashMap<>();
        Response.Status status = RequestHandler.handleError(error, new RuntimeException(new SecurityException()), "en_US");
        assertEquals(Response.Status.UNAUTHORIZED, status);
        assertEquals("Invalid user or bad password", error.get("msg"));
    }

    @Test
    void resourceErrorTakesTextFromTheIdpBundle() {
        Map<String, Object> error = new LinkedHashMap<>();
        RequestHandler.handleError(error, new ResourceException("can.not.setup.device.hdr", "can.not.setup.device.msg", null, "ru.melnonor.idp.messages"), "en_US");
        assertEquals("Device unavailable", error.get("hdr"));
        String html = MessageFormat.format(ResourceBundle.getBundle("ru.melnonor.idp.shell-template", Locale.US).getString("ru.melnonor.iserver.shell"), "http://h/shell.html", "HOST=a&PORT=1");
        assertTrue(html.contains("src=\"http://h/shell.html?HOST=a&PORT=1\""), html);
    }
}
