/*
 * Exposes operations on IDP objects as POST endpoints under "objects". Each endpoint takes a JSON
 * body, mostly as an untyped map, and forwards the values it pulls out to the injected
 * objectsBean. Every method wraps its work in an anonymous RequestHandler.Task, built from the
 * path's trailing format segment and the Locale stored under the "locale" request property, and
 * returns the Response that RequestHandler.exec gives back. Inside call(), keys such as "imei",
 * "area", "out" and "imeis" are cast straight to the Java types they must already have. Bean
 * results are returned as is, wrapped in a one-key map, or replaced by a shared success map or an
 * empty map. The resource keeps no state beyond the injected bean and one constant map.
 */
package ru.melnonor.idp.restapi.resources;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.melnonor.idp.IDPObjectsBeanRemote;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;
import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;
import ru.melnonor.util.i18n.ResourceException;

@RequestScoped
@Guarded
@Path("objects")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class Objects {

    // Immutable one-entry map {"success": 1} returned by arm and disarm when the bean reports
    // true. Because it cannot be modified, one static instance is shared by all requests. The
    // value is a Byte rather than the Integer that Ping uses.
    private static final Map<String, Byte> SUCCESS_RESP = Collections.singletonMap("success", (byte) 1);


    // Injected by the container. Every endpoint delegates to it, and this class only converts
    // request values and shapes the results.
    @EJB
    private IDPObjectsBeanRemote objectsBean;


    // The catch-all template "/{format:.*}" would also match paths such as "create/json". JAX-RS
    // prefers templates with more literal characters, so those paths reach their own methods and
    // only a bare format lands here.
    @POST
    @Path("/{format:.*}")
    public Response objects(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        // The Locale cast yields null when no "locale" property was stored; a value of another
        // type would throw ClassCastException before the task is built. The same pattern repeats
        // in every endpoint.
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                // A null body is allowed here, unlike the endpoints marked
                // @RequiresNonEmptyRequest. The query stays null and is passed on as such, and a
                // body without "q" also gives null.
                List<String> query = null;
                // The cast to List<String> is unchecked, so the element types are not verified at
                // this point.
                if (request != null)
                    query = (List<String>) request.get("q");

                Boolean ifOnlyImeiContains = false;
                // Passing false is the only difference from objectsOnlyImeiContains, which sends
                // the same query with true.
                return objectsBean.forCurrentUser(query, ifOnlyImeiContains);
            }
        });
    }

    @POST
    @Path("only-imei-contains/{format:.*}")
    public Response objectsOnlyImeiContains(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                List<String> query = null;
                if (request != null)
                    query = (List<String>) request.get("q");

                Boolean ifOnlyImeiContains = true;
                return objectsBean.forCurrentUser(query, ifOnlyImeiContains);
            }
        });
    }

    @POST
    @Path("create/{format:.*}")
    @RequiresNonEmptyRequest
    public Response create(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                // The whole body map goes to the bean unchanged, with no fields extracted here,
                // and the bean's return value becomes the task result.
                return objectsBean.create(request);
            }
        });
    }

    @POST
    @Path("update/{format:.*}")
    @RequiresNonEmptyRequest
    public Response update(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                // As in create, the full map is handed over and the bean's result is returned
                // directly.
                return objectsBean.update(request);
            }
        });
    }

    @POST
    @Path("delete/{format:.*}")
    @RequiresNonEmptyRequest
    public Response delete(final Obj o, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                objectsBean.delete(o);
                // The bean call returns nothing used here, so the shared immutable empty map is
                // returned as the result.
                return Collections.EMPTY_MAP;
            }
        });
    }

    @POST
    @Path("set-password/{format:.*}")
    @RequiresNonEmptyRequest
    public Response setPassword(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                // Receives the whole body map, whereas password below extracts imei and password
                // itself.
                return objectsBean.setPassword(request);
            }
        });
    }

    @POST
    @Path("password/{format:.*}")
    @RequiresNonEmptyRequest
    public Response password(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                // imei must arrive as a Long. A missing key gives null, which reaches new
                // Obj(imei) as null, while an Integer value makes the cast throw
                // ClassCastException.
                Long imei = (Long) request.get("imei");
                String password = (String) request.get("password");
                // Only the imei is wrapped in an Obj; the password string is passed beside it and
                // is null if absent.
                objectsBean.password(new Obj(imei), password);
                return Collections.EMPTY_MAP;
            }
        });
    }

    @POST
    @Path("areas-state/{format:.*}")
    @RequiresNonEmptyRequest
    public Response areasState(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<String, Object> m = new HashMap<>();
                // The bean result is wrapped under "state" so the body is an object rather than a
                // bare value. A HashMap also accepts a null result.
                m.put("state", objectsBean.areasState(new Obj(imei)));
                return m;
            }
        });
    }

    @POST
    @Path("stt-zones/{format:.*}")
    @RequiresNonEmptyRequest
    public Response sttZones(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<String, Object> m = new HashMap<>();
                // Same shape as areasState, with the bean's zone list placed under "zones".
                m.put("zones", objectsBean.getSttZones(new Obj(imei)));
                return m;
            }
        });
    }

    @POST
    @Path("stt-partitions/{format:.*}")
    @RequiresNonEmptyRequest
    public Response sttPartitions(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<String, Object> m = new HashMap<>();
                // Same shape again, with the result placed under "partitions".
                m.put("partitions", objectsBean.getSttPartitions(new Obj(imei)));
                return m;
            }
        });
    }

    @POST
    @Path("arm/{format:.*}")
    @RequiresNonEmptyRequest
    public Response arm(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                // area must be present and an Integer. A missing key throws NullPointerException
                // on intValue(), and a Long throws ClassCastException.
                int area = ((Integer) request.get("area")).intValue();

                // A true result returns the shared success map. A false result falls through to
                // the exception, so callers never receive a false flag from this endpoint.
                if (objectsBean.arm(new Obj(imei), area)) {
                    return SUCCESS_RESP;
                }
                // The failure carries resource keys for a header and a message, plus the name of
                // the bundle that holds them. The third argument is null.
                throw new ResourceException("ru.melnonor.idp.command.failed.hdr",
                        "ru.melnonor.idp.command.failed.msg", null, "ru.melnonor.commons.idp.connector.messages");
            }
        });
    }

    @POST
    @Path("disarm/{format:.*}")
    @RequiresNonEmptyRequest
    public Response disarm(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                int area = ((Integer) request.get("area")).intValue();

                // Handles success and failure exactly like arm and uses the same keys.
                if (objectsBean.disarm(new Obj(imei), area)) {
                    return SUCCESS_RESP;
                }
                throw new ResourceException("ru.melnonor.idp.command.failed.hdr",
                        "ru.melnonor.idp.command.failed.msg", null, "ru.melnonor.commons.idp.connector.messages");
            }
        });
    }

    @POST
    @Path("disconnect/{format:.*}")
    @RequiresNonEmptyRequest
    public Response disconnect(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                // Unlike most endpoints, the raw Long imei goes to the bean instead of an Obj
                // wrapper. A missing imei is passed as null.
                objectsBean.disconnect(imei);
                return Collections.EMPTY_MAP;
            }
        });
    }

    @POST
    @Path("out-state/{format:.*}")
    @RequiresNonEmptyRequest
    public Response outState(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                // out is required and must be an Integer. It is unboxed before the call, so a
                // missing key throws NullPointerException.
                int out = ((Integer) request.get("out")).intValue();
                Map<String, Object> m = new HashMap<>();
                // The bean's answer for this one output is wrapped under "state".
                m.put("state", objectsBean.outState(new Obj(imei), out));
                return m;
            }
        });
    }

    @POST
    @Path("block/{format:.*}")
    @RequiresNonEmptyRequest
    public Response block(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                int out = ((Integer) request.get("out")).intValue();
                Map<String, Object> m = new HashMap<>();
                // block and unblock place the bean result under "result" rather than "state".
                m.put("result", objectsBean.block(new Obj(imei), out));
                return m;
            }
        });
    }

    @POST
    @Path("unblock/{format:.*}")
    @RequiresNonEmptyRequest
    public Response unblock(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                int out = ((Integer) request.get("out")).intValue();
                Map<String, Object> m = new HashMap<>();
                m.put("result", objectsBean.unblock(new Obj(imei), out));
                return m;
            }
        });
    }

    @POST
    @Path("get-followed/{format:.*}")
    @RequiresNonEmptyRequest
    public Response getFollowed(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<String, Object> m = new HashMap<>();
                // The raw Long imei goes to getFollowedState, and its result is wrapped under
                // "result".
                m.put("result", objectsBean.getFollowedState(imei));
                return m;
            }
        });
    }

    @POST
    @Path("set-followed/{format:.*}")
    @RequiresNonEmptyRequest
    public Response setFollowed(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                // imeis is an unchecked list cast, so the element types are not verified. With
                // JSON input, small numbers may actually be Integers inside the list.
                List<Long> imeis = (List<Long>) request.get("imeis");
                Integer state = (Integer) request.get("state");
                // Only an exact 1 gives true. A state of 1 gives true, while 0, 2 or a missing
                // state all give false.
                return objectsBean.setFollowedState(imeis, state != null && state.intValue() == 1);
            }
        });
    }

    @POST
    @Path("firmware-update-start/{format:.*}")
    @RequiresNonEmptyRequest
    public Response setFirmwareUpdateOn(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                List<Long> imeis = (List<Long>) request.get("imeis");

                // The list is forwarded whole, or as null if "imeis" is missing, and an empty map
                // is returned because the call yields nothing here.
                objectsBean.firmwareUpdateOn(imeis);
                return Collections.EMPTY_MAP;
            }
        });
    }

    @POST
    @Path("firmware-update-stop/{format:.*}")
    @RequiresNonEmptyRequest
    public Response setFirmwareUpdateOff(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                List<Long> imeis = (List<Long>) request.get("imeis");

                // Mirrors firmwareUpdateOn with the stop call, again returning an empty map.
                objectsBean.firmwareUpdateOff(imeis);
                return Collections.EMPTY_MAP;
            }
        });
    }

    @POST
    @Path("firmware-update-status/{format:.*}")
    @RequiresNonEmptyRequest
    public Response getFirmwareUpdateStatus(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<String, Object> m = new HashMap<>();
                // The AtomicInteger serves as an out-parameter. It starts at 0, and its value is
                // read only after firmwareUpdateStatus returns. If the bean leaves it untouched,
                // "percent" reports 0.
                AtomicInteger percent = new AtomicInteger(0);
                m.put("status", objectsBean.firmwareUpdateStatus(imei, percent));
                // This read must follow the bean call on the line above, otherwise it would always
                // see the initial 0.
                m.put("percent", Integer.valueOf(percent.get()));
                return m;
            }
        });
    }

    @POST
    @Path("out-attr/{format:.*}")
    @RequiresNonEmptyRequest
    public Response outAttr(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                // The bean returns a map keyed by Integer.
                Map<Integer, Object> m = objectsBean.getOutAttr(imei);
                // A null result becomes an empty map, so the response body is always a map.
                return m == null ? Collections.EMPTY_MAP : m;
            }
        });
    }

    @POST
    @Path("out-get/{format:.*}")
    @RequiresNonEmptyRequest
    public Response getOut(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                // outNum is optional in this code and is passed on as an Integer without a null
                // check.
                Integer outNum = (Integer) request.get("outNum");

                return objectsBean.getOutState(imei, outNum);
            }
        });
    }

    @POST
    @Path("out-set/{format:.*}")
    @RequiresNonEmptyRequest
    public Response setOut(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Integer outNum = (Integer) request.get("outNum");
                Integer state  = (Integer) request.get("state");
                // A missing state defaults to 0, so the flag below is false. Any non-zero value,
                // such as 2 or -1, gives true.
                state = state != null ? state : 0;
                return objectsBean.setOutState(imei, outNum, state != 0);
            }
        });
    }

    @POST
    @Path("lock/{format:.*}")
    @RequiresNonEmptyRequest
    public Response lock(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Integer lock = (Integer) request.get("lock");
                String message = (String) request.get("message");
                // As with setOut, a missing lock becomes 0, giving false, and any non-zero value
                // gives true. message is passed through and may be null.
                lock = lock != null ? lock : 0;
                return objectsBean.lock(imei, lock != 0, message);
            }
        });
    }

    @POST
    @Path("lock-state/{format:.*}")
    @RequiresNonEmptyRequest
    public Response lockState(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                // ConcurrentHashMap rejects null values, so a null lockState result throws
                // NullPointerException here. In the HashMap-based endpoints a null result would
                // simply be stored.
                Map<String, Object> m = new ConcurrentHashMap<>();
                m.put("state", objectsBean.lockState(imei));
                return m;
            }
        });
    }

    @POST
    @Path("temperature/{format:.*}")
    @RequiresNonEmptyRequest
    public Response temp(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<Integer, Object> m = objectsBean.getTemperature(imei);
                // As in outAttr, a null result is replaced by an empty map. Here it is the generic
                // Collections.emptyMap() rather than the raw EMPTY_MAP.
                return m == null ? Collections.emptyMap() : m;
            }
        });
    }

    @POST
    @Path("el-meter-cnt/{format:.*}")
    @RequiresNonEmptyRequest
    public Response elMeterCnt(final Map<String, Object> request, @PathParam("format") String format,
                               @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = (Long) request.get("imei");
                Map<String, Object> m = objectsBean.getElMeterCnt(imei);
                // The bean returns a String-keyed map, and a null result again becomes an empty
                // map.
                return m == null ? Collections.emptyMap() : m;
            }
        });
    }
}
