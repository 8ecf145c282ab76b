/*
 * Health-check resource under "ping" that answers with a success flag, the product version and the
 * build timestamp, either at once or after a fixed pause. Unlike the other resources it carries no
 * @Guarded annotation, no @Consumes and no body parameter. Both methods build a fresh map inside a
 * RequestHandler.Task.
 */
package ru.melnonor.idp.restapi.resources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.melnonor.ProductInfo;
import ru.melnonor.rest.RequestHandler;

@RequestScoped
@Path("ping")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class Ping implements Serializable {

    @POST
    @Path("/{format:.*}")
    public Response ping(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Map<String, Object> ret = new HashMap<>();
                // success is the Integer 1 here, whereas Objects uses a Byte.
                ret.put("success", 1);
                ret.put("version", ProductInfo.VERSION);
                ret.put("buildTs", ProductInfo.BUILD_DATE);
                return ret;
            }
        });
    }

    @POST
    @Path("with-delay/{format:.*}")
    public Response pingWithDelay(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Map<String, Object> ret = new HashMap<>();
                ret.put("success", 1);
                ret.put("version", ProductInfo.VERSION);
                ret.put("buildTs", ProductInfo.BUILD_DATE);
                // The 5000 ms sleep happens after the map is built and holds the request thread
                // for five seconds. An interrupt raises InterruptedException out of call().
                Thread.sleep(5000);
                return ret;
            }
        });
    }
}
