/*
 * Runs a REST task and turns its result or its failure into a JAX-RS Response. exec resolves the
 * task's format to a media type, calls the task and wraps the result for XML. It then copies any
 * headers the task collected and, on an exception, lets handleError fill an error map and choose
 * the status. of maps a MIME string or a short name such as "pdf" to a media type. localeString
 * picks the first accepted locale, or en_US when there is none.
 */
package ru.melnonor.rest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.AccessLocalException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.melnonor.jxany.XAny;
import ru.melnonor.util.CallStackProcessor;
import ru.melnonor.util.Strings;
import ru.melnonor.util.i18n.ResourceException;
import ru.melnonor.util.i18n.ResourceWrapper;

public class RequestHandler {
    private final static Logger log = Logger.getLogger(RequestHandler.class.getName());

    /**
     * Base for handlers: subclasses put the work in call() and may change the format or add
     * response headers while it runs.
     */
    public abstract static class Task implements Callable<Object> {
        public final Map<String,String> responseHeaders;
        private String format;
        public final Locale locale;

        public Task(String format, Locale locale) {
            this.format = format;
            this.locale = locale != null ? locale : Locale.getDefault();
            this.responseHeaders = new HashMap<>();
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    public static Response exec(Task task) {
        // Resolved before the call so that the error path still has a media type when call()
        // throws.
        MediaType type = of(task.format);
        try {
            Object entity = task.call();
            // Resolved again because the task may have called setFormat while running.
            type = of(task.format);
            // A null result gives a 200 with no body and no content type.
            Response resp = entity == null ? Response.ok().build() :
                    Response.ok(isXml(type) ? XAny.wrap(entity) : entity)
                    .type(type)
                    .build();
            // The headers are copied only after call() has finished, so headers the task adds
            // during the call are included.
            for(Map.Entry<String,String> entry : task.responseHeaders.entrySet()) {
                resp.getHeaders().add(entry.getKey(), entry.getValue());
            }
            return resp;
        } catch (Exception e) {
            Map error = new LinkedHashMap();
            Response.Status status = handleError(error, e, task.locale.toString());
            // On error, any non-XML format falls back to JSON, so a failed "pdf" request gets a
            // JSON error map; an XML request gets the map wrapped for XML.
            return Response.status(status)
                    .type(!isXml(type) ? MediaType.APPLICATION_JSON_TYPE : type)
                    .entity(isXml(type) ? XAny.wrap(error) : error)
                    .build();
        }
    }

    /**
     * Logs the failure and searches its cause chain. A SecurityException or AccessLocalException
     * gives 401 with a localized message plus the "\"logout\":true" argument. A ResourceException
     * gives 500 with its own message, header and data. Anything else gives 500 with a generic
     * text.
     */
    public static Response.Status handleError(Map error, Throwable t, String localeString) {
        log.log(Level.SEVERE, "", t);
        SecurityException s = (SecurityException) CallStackProcessor.findCause(t, SecurityException.class);
        AccessLocalException a = (AccessLocalException) CallStackProcessor.findCause(t, AccessLocalException.class);
        ResourceException r = (ResourceException) CallStackProcessor.findCause(t, ResourceException.class);
        // Auth failures are checked first, so they win even when a ResourceException is also in
        // the chain.
        if (s != null || a != null) {
            ResourceWrapper rw = new ResourceWrapper("invalid.user.or.bad.password.msg",
                    "invalid.user.or.bad.password.hdr", "\"logout\":true",
                    "ru.melnonor.commons.messages");
            error.put("msg", rw.getMessage(localeString));
            error.put("hdr", rw.getHeader(localeString));
            error.put("data", null);
            return Response.Status.UNAUTHORIZED;
        }
        if (r != null) {
            error.put("msg", r.getMessage(localeString));
            error.put("hdr", r.getHeader(localeString));
            error.put("data", r.getData());
        } else {
            Throwable c = CallStackProcessor.findCause(t);
            error.put("hdr", "Internal error");
            String msg = "Internal error. See server logs";
            // For example, a cause message "timeout" gives "Internal error. See server logs:
            // timeout"; with no message the text ends with a period.
            if (c != null && Strings.isNotEmpty(c.getMessage())) {
                msg += ": " + c.getMessage();
            } else {
                msg += '.';
            }
            error.put("msg", msg);
            error.put("data", null);
        }
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    /**
     * Matches only application/xml, ignoring case and parameters; text/xml does not count.
     */
    private static boolean isXml(MediaType type) {
        return "application".equalsIgnoreCase(type.getType()) && "xml".equalsIgnoreCase(type.getSubtype());
    }

    public static String localeString(List<Locale> langs) {
        return ((langs.isEmpty() ? Locale.US : langs.get(0))).toString();
    }

    /**
     * A full MIME string such as "application/json" is parsed directly; only when parsing throws
     * are the short names tried, and an unknown name gives JSON.
     */
    public static MediaType of(String format) {
        try {
            MediaType mt = MediaType.valueOf(format);
            return mt;
        } catch (Exception e) {
            switch(format) {
                case "xml":
                    return MediaType.APPLICATION_XML_TYPE;
                case "excel":
                    return new MediaType("application", "vnd.ms-excel");
                case "pdf":
                    return new MediaType("application", "pdf");
                case "flash":
                    return new MediaType("application", "x-shockwave-flash");
                case "html":
                    return new MediaType("text", "html", "utf-8");
                case "text":
                    return new MediaType("text", "plain", "utf-8");
                default:
                    return MediaType.APPLICATION_JSON_TYPE;
            }
        }
    }
}
