/*
 * Handles commands for devices identified by imei through three guarded POST endpoints. They fetch
 * getArbitrary for one imei, add a "bin" string for a list of imeis, and remove entries by a list
 * of ids. Each method unpacks fields from a JSON map body and calls the injected remote bean
 * inside a RequestHandler.Task built from the format path segment and the request locale. Unlike
 * the Connectors endpoints, none of these methods carries RequiresNonEmptyRequest.
 */
package ru.melnonor.idp.restapi.resources;

import java.util.Collections;
import java.util.List;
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

import ru.melnonor.idp.DefferedCommandsBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;

@RequestScoped
@Guarded
@Path("deffered-commands")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class DefferedCommands {

	@EJB
	private DefferedCommandsBeanRemote defferedCommandsBean;

	@POST
	@Path("get-arbitrary/{format:.*}")
	public Response get(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The imei is cast as Long, so a value of any other runtime type throws
				// ClassCastException inside the task, and a missing key passes null.
				Long imei = (Long) request.get("imei");
				return defferedCommandsBean.getArbitrary(imei);
			}
		});
	}

	@POST
	@Path("add/{format:.*}")
	public Response add(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// Generic casts are unchecked because of erasure. Elements of another type get
				// through this line and fail only where the bean reads them as Long.
				List<Long> imeis = (List<Long>) request.get("imeis");
				String binData = (String) request.get("bin");
				return defferedCommandsBean.add(imeis, 0, 0, binData);
			}
		});
	}

	@POST
	@Path("delete/{format:.*}")
	public Response del(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The element type is not checked here either. A missing "ids" key passes null to
				// remove.
				List<Integer> ids = (List<Integer>) request.get("ids");
				defferedCommandsBean.remove(ids);
				// Returns an immutable empty map as the task result, so the result is not null
				// even though remove returns nothing.
				return Collections.EMPTY_MAP;
			}
		});
	}
}
