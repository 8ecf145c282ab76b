/*
 * For @RequiresNonEmptyRequest resources, a request with no body is answered at once with an empty
 * 400, and the resource method is not invoked.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;

@Provider
@RequiresNonEmptyRequest
public class EmptyRequestFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (!requestContext.hasEntity())
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST).build());
    }
}
