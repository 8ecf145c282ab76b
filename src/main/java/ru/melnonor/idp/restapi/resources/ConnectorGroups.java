/*
 * Exposes a guarded POST at connector-groups followed by any format segment. Its task is built
 * from that segment and the request's locale property, and RequestHandler.exec turns the task's
 * call() result into the Response.
 */
package ru.melnonor.idp.restapi.resources;

import java.io.Serializable;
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

import ru.melnonor.idp.ConnectorGroupsBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;

@RequestScoped
@Guarded
@Path("connector-groups")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class ConnectorGroups implements Serializable {

	@EJB
	private ConnectorGroupsBeanRemote connectorGroupsBean;

	@POST
	@Path("/{format:.*}")
	public Response connectorGroups(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		// The locale comes from a request property named "locale". If nothing set it, the cast
		// yields null and the Task receives null.
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return null;
			}
		});
	}
}
