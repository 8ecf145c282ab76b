/*
 * Adds ";charset=UTF-8" to the Content-Type of every response that has a media type without a
 * charset, turning application/json into application/json;charset=UTF-8. Responses with no media
 * type are left unchanged.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
public class CharsetFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        MediaType contentType = responseContext.getMediaType();
        MultivaluedMap<String, Object> headers = responseContext.getHeaders();
        if (contentType != null && headers != null
                && !contentType.getParameters().containsKey(MediaType.CHARSET_PARAMETER)) {
            headers.putSingle(HttpHeaders.CONTENT_TYPE, contentType.toString() + ";charset=UTF-8");
        }
    }
}
