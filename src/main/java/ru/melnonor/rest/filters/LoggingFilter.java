/*
 * For @Loggable resources, logs the request headers together with the request path at INFO,
 * leaving out Authorization, and then logs the current principal.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import ru.melnonor.rest.annotations.Loggable;

@Provider
@Loggable
public class LoggingFilter implements ContainerRequestFilter {
    private final static Logger LOG = Logger.getLogger(LoggingFilter.class.getName());

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        MultivaluedMap<String, String> map = requestContext.getHeaders();
        // The "uri" entry is put into the request's own header map, so it stays visible to later
        // filters and resources.
        map.put("uri", Arrays.asList(requestContext.getUriInfo().getPath()));
        // credentials are kept out of the log
        LOG.info(map.entrySet().stream()
                .filter(e -> !HttpHeaders.AUTHORIZATION.equalsIgnoreCase(e.getKey()))
                .map(Object::toString)
                .collect(Collectors.joining(", ", "{", "}")));
        // Reading the security context may throw; in that case the principal is logged as null.
        try {
            LOG.log(Level.INFO, "principal: {0}", requestContext.getSecurityContext().getUserPrincipal());
        } catch(Exception e) {
            LOG.log(Level.INFO, "principal: null");
        }
    }
}
