/*
 * For each request, stores the client address from RemoteAddressParser and the remote host in
 * ThreadCtx; CleanupFilter removes them after the response.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import ru.melnonor.util.ThreadCtx;

@Provider
public class RemoteAddressFilter implements ContainerRequestFilter {
    @Context HttpServletRequest hreq;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        String remoteAddress = RemoteAddressParser.parse(hreq);
        ThreadCtx.put("remote-address", remoteAddress);
        ThreadCtx.put("remote-host", hreq.getRemoteHost());
    }
}
