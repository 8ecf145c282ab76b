/*
 * JAX-RS response filter that marks every response as not cacheable.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

@Provider
public class CacheFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        // putSingle overwrites any Cache-Control a resource set, so every response asks clients
        // and proxies not to store or reuse it.
        responseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, "no-cache, no-store");
    }
}
