/*
 * Returns the protocol data from the injected ProtocolsBeanRemote through one guarded POST
 * endpoint under "protocols". The work runs as a RequestHandler.Task carrying the path format and
 * the "locale" request property.
 */
package ru.melnonor.idp.restapi.resources;

import java.util.Locale;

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

import ru.melnonor.idp.ProtocolsBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;

@RequestScoped
@Guarded
@Path("protocols")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class Protocols {


    @EJB
    private ProtocolsBeanRemote protocolsBean;


    @POST
    @Path("/{format:.*}")
    public Response protocols(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                return protocolsBean.protocols();
            }
        });
    }


}
