/*
 * Saves and reads white lists per connector under "white-list", and both endpoints read
 * "connectorId" from the JSON body. save also passes the "white" flag and the "imeis" list to the
 * bean and answers with an empty map. get returns whatever the bean holds for the connector.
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

import ru.melnonor.idp.WhiteListBeanRemote;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.RequestHandler.Task;
import ru.melnonor.rest.annotations.Guarded;
import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;

/**
 * Rest API для белых списков
 */
@RequestScoped
@Guarded
@Path("white-list")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class WhiteList {
	
	@EJB
	private WhiteListBeanRemote whiteListBean;
	
	@POST
	@Path("save/{format:.*}")
	@RequiresNonEmptyRequest
	public Response save(final Map<String, Object> request,
							@PathParam(value = "format") String format,
							@Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The (int) and (boolean) casts unbox through Integer and Boolean, so a null value
				// throws NullPointerException and a value of another type, such as a Long, throws
				// ClassCastException.
				int connectorId = (int) request.get("connectorId");
				boolean white = (boolean) request.get("white");
				// The cast is unchecked, so element types are not verified here; elements that are
				// not Long fail only where they are used.
				List<Long> imeis = (List<Long>) request.get("imeis");
				whiteListBean.save(connectorId, white, imeis);
				// An empty map is returned so that a successful save still has a body to
				// serialize.
				return Collections.EMPTY_MAP;
			}
		});
	}
	
	@POST
	@Path("get/{format:.*}")
	@RequiresNonEmptyRequest
	public Response get(final Map<String, Object> request,
							@PathParam(value = "format") String format,
							@Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The same unboxing rule applies: "connectorId" must be a non-null Integer.
				int connectorId = (int) request.get("connectorId");
				return whiteListBean.get(connectorId);
			}
		});
	}

}
