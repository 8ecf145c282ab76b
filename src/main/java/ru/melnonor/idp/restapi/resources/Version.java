/*
 * Returns the product version and build timestamp from ProductInfo as a map under "version".
 * Unlike the other resources it is not marked @Guarded and declares no @Consumes, and it takes no
 * request body.
 */
package ru.melnonor.idp.restapi.resources;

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
import ru.melnonor.rest.RequestHandler.Task;

/**
 * REST API для получения версии.
 */
@RequestScoped
@Path("version")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class Version {
	
	@POST
	@Path("/{format:.*}")
	public Response version(@PathParam(value = "format") String format,
							 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The map has exactly two keys, "version" and "buildTs", both read from
				// ProductInfo constants.
				Map<String, Object> ret = new HashMap<>();
				ret.put("version", ProductInfo.VERSION);
				ret.put("buildTs", ProductInfo.BUILD_DATE);
				return ret;
			}
		});
	}

}
