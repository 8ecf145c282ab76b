/*
 * After every response, clears the per-thread ThreadCtx values that RemoteAddressFilter and
 * RequestHeadersStoreFilter stored. This keeps them from reaching a later request handled by the
 * same thread.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import ru.melnonor.util.ThreadCtx;

@Provider
public class CleanupFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        ThreadCtx.cleanupCtx();
    }
}
