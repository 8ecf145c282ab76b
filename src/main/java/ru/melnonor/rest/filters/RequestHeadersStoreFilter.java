/*
 * Copies the X-IMEI and Geolocation request headers into ThreadCtx under "http-header;x-imei" and
 * "http-header;geolocation". When a header repeats, only its last value is kept.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import ru.melnonor.util.ThreadCtx;

@Provider
public class RequestHeadersStoreFilter implements ContainerRequestFilter {
    @Context HttpServletRequest hreq;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        Stream.of("X-IMEI", "Geolocation").forEach(s -> {
            List<String> hearedsList = requestContext.getHeaders().get(s);
            if(hearedsList != null && !hearedsList.isEmpty()) {
                String hValue = hearedsList.get(hearedsList.size() - 1);
                ThreadCtx.put("http-header;" + s.toLowerCase(), hValue);
            }
        });
    }
}
