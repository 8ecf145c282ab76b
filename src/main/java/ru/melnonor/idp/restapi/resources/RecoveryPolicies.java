/*
 * Exposes one POST endpoint under "recovery-policies" that returns the recovery policy bean's list
 * as JSON or XML. The bean call runs inside a RequestHandler Task built from the format path
 * segment and the Locale stored under the request context property "locale".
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

import ru.melnonor.idp.RecoveryPolicyBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.RequestHandler.Task;
import ru.melnonor.rest.annotations.Guarded;

@RequestScoped
@Guarded
@Path("recovery-policies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class RecoveryPolicies implements Serializable {
	
	// Remote EJB injected by the container; it is the only data source for this resource.
	@EJB
	private RecoveryPolicyBeanRemote recoveryPolicyBeanRemote;
	
	@POST
	@Path("/{format:.*}")
	public Response recoveryPolicy(@PathParam(value = "format") String format,
									@Context ContainerRequestContext containerRequestContext) {
		// The format segment matches any text, including empty, and is passed on unchanged; the
		// cast expects a Locale or null under "locale".
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return recoveryPolicyBeanRemote.list();
			}
		});
	}

}
