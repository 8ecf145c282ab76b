/*
 * Manages connectors through guarded POST endpoints under connectors/. These list connectors and
 * routes for the current user; create, update, start, stop and delete connectors; and add or
 * remove routes and translations between two connectors given by "from" and "to". Each method
 * builds a RequestHandler.Task from the trailing format segment and the request's locale property,
 * makes one call to the injected remote bean inside it, and lets RequestHandler.exec turn the
 * returned value into the Response. Bodies are either JSON maps unpacked by key or bound directly
 * to Connector, and every body-taking method carries RequiresNonEmptyRequest.
 */
package ru.melnonor.idp.restapi.resources;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

import ru.melnonor.idp.ConnectorsBeanRemote;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.annotations.Guarded;
import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;

@RequestScoped
@Guarded
@Path("connectors")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class Connectors {

	@EJB
	private ConnectorsBeanRemote connectorsBean;

	@POST
	@Path("/{format:.*}")
	public Response connectors(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return connectorsBean.forCurrentUser();
			}
		});
	}

	@POST
	@Path("routes/{format:.*}")
	public Response routes(@PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return connectorsBean.routesForCurrentUser();
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("create/{format:.*}")
	public Response create(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return connectorsBean.create(request);
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("update/{format:.*}")
	public Response update(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return connectorsBean.update(request);
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("route/{format:.*}")
	public Response route(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The values are cast as Integer, so "from" and "to" must be JSON integers. A
				// missing key passes null to the bean, and a string value throws
				// ClassCastException inside the task.
				Integer from = (Integer) request.get("from");
				Integer to = (Integer) request.get("to");
				// getOrDefault substitutes only for an absent key. {"from":3,"to":5} calls
				// route(3, 5, 1, {}, {}), while an explicit "recoveryPolicyId": null passes null.
				Integer recoveryPolicyId = (Integer) request.getOrDefault("recoveryPolicyId", 1);
				// When the key is absent, the bean receives the shared immutable
				// Collections.EMPTY_MAP, so it must not write into it. The raw map is cast
				// unchecked, so value types inside it are never verified here.
				Map<String, Object> properties = (Map<String, Object>) request.getOrDefault("properties", Collections.EMPTY_MAP);
				Map<String, Object> translations = (Map<String, Object>) request.getOrDefault("translations", Collections.EMPTY_MAP);
				return connectorsBean.route(from, to, recoveryPolicyId, properties, translations);
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("route-delete/{format:.*}")
	public Response routeDel(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				Integer from = (Integer) request.get("from");
				Integer to = (Integer) request.get("to");
				connectorsBean.routeDel(from, to);
				// routeDel returns nothing, so the task builds the one-entry map {"success": 1} to
				// serve as the result.
				return Stream.of(1).collect(Collectors.toMap(i -> "success", i -> i));
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("translation/{format:.*}")
	public Response translation(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				Integer from = (Integer) request.get("from");
				Integer to = (Integer) request.get("to");
				// Both translation strings are cast directly. A numeric JSON value throws
				// ClassCastException, and a missing key passes null.
				String translateFrom = (String) request.get("translateFrom");
				String translateTo = (String) request.get("translateTo");
				return connectorsBean.translationAdd(from, to, translateFrom, translateTo);
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("translation-delete/{format:.*}")
	public Response translationDel(Map<String, Object> request, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				Integer from = (Integer) request.get("from");
				Integer to = (Integer) request.get("to");
				String translateFrom = (String) request.get("translateFrom");
				connectorsBean.translationDel(from, to, translateFrom);
				// As in routeDel, the result is the fixed map {"success": 1} built after
				// translationDel returns.
				return Stream.of(1).collect(Collectors.toMap(i -> "success", i -> i));
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("start/{format:.*}")
	public Response start(Connector c, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return connectorsBean.start(c);
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("stop/{format:.*}")
	public Response stop(Connector c, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return connectorsBean.stop(c);
			}
		});
	}

	@POST
	@RequiresNonEmptyRequest
	@Path("delete/{format:.*}")
	public Response delete(Connector c, @PathParam("format") String format, @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new RequestHandler.Task(format, (Locale) containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				connectorsBean.delete(c);
				// delete returns nothing, so the task result is null, and the resulting Response
				// is left to RequestHandler.exec.
				return null;
			}
		});
	}
}
