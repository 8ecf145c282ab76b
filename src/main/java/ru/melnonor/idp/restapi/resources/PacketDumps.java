/*
 * Serves packet dumps for one device over a time range through a single guarded POST endpoint
 * under "packet-dumps". The handler reads "imei", "from" and "to" from the JSON body and turns the
 * bounds into Date objects. It passes all three to the injected PacketDumpsBeanRemote inside a
 * RequestHandler.Task built from the path format and the "locale" request property.
 */
package ru.melnonor.idp.restapi.resources;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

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

import ru.melnonor.idp.PacketDumpsBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;
import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;

@RequestScoped
@Guarded
@Path("packet-dumps")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class PacketDumps {

    @EJB
    PacketDumpsBeanRemote packetDumpsBeanRemote;


    @POST
    @RequiresNonEmptyRequest
    @Path("get/{format:.*}")
    public Response get(final Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
        return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
            @Override
            public Object call() throws Exception {
                Long imei = null;
                try { // imei may arrive as Integer instead of Long
                    imei = (Long) request.get("imei");
                } catch (Exception ignore) {
                    // A missing "imei" never reaches this catch, because casting null to Long
                    // succeeds and imei stays null. An Integer such as 123 fails the first cast
                    // and becomes 123L here. Any other type fails this cast as well, and the
                    // exception leaves call().
                    imei = ((Integer) request.get("imei")).longValue();
                }
                // From and to are epoch milliseconds. For example, 0 gives 1970-01-01T00:00:00Z.
                // They may arrive as Integer or Long, and a missing key
                // makes the conversion throw.
                Date from = new Date(((Number) request.get("from")).longValue());
                Date to = new Date(((Number) request.get("to")).longValue());

                // from and to are passed as given, with no check that from precedes to.
                return packetDumpsBeanRemote.getPacketDumps(imei, from, to);
            }
        });
    }


}
