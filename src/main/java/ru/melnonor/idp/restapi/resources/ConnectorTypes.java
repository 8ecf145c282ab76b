/*
 * Serves the connector type list through a guarded POST. Its task asks the injected remote bean
 * for connectorTypes(), and RequestHandler.exec builds the Response from that result, the format
 * path segment and the request locale.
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

import ru.melnonor.idp.ConnectorTypesBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;

@RequestScoped
@Guarded
@Path("connector-types")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class ConnectorTypes {

	@EJB
	private ConnectorTypesBeanRemote connectorTypesBean;

	@POST
	@Path("/{format:.*}")
	public Response list(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The remote call runs inside call(), which is declared to throw Exception. Any
				// failure from the bean leaves through the task to whatever runs it, not through
				// the resource method.
				return connectorTypesBean.connectorTypes();
			}
		});
	}
}
