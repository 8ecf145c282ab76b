/*
 * Stores the request locale in the "locale" request property. A "locale" parameter wins and is
 * parsed after turning "-" into "_" (for example "en-US" becomes "en_US"). Without the parameter,
 * the first Accept-Language entry is used. If the parameter cannot be parsed, or there is no
 * language at all, the JVM default is used.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import ru.melnonor.util.Locales;

@Provider
public class LocaleFilter implements ContainerRequestFilter {
    @Context HttpServletRequest hreq;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        Locale locale = null;
        String localeString = hreq.getParameter("locale");
        if (localeString != null) {
            try {
                localeString = localeString.replace("-", "_");
                // If parsing throws, locale stays null and falls to the default; Accept-Language
                // is not consulted in that case.
                locale = Locales.of(localeString);
            } catch (Exception e) {
            }
        } else {
            locale = requestContext.getAcceptableLanguages().isEmpty() ? null :
                    requestContext.getAcceptableLanguages().get(0);
        }
        requestContext.setProperty("locale", locale != null ? locale : Locale.getDefault());
    }
}
