/*
 * Authenticates requests to @Guarded resources that arrive without a principal. It takes Basic
 * credentials from the Authorization header, or else from an "authorization" parameter, decodes
 * them and logs in through the servlet container. A login is skipped when LoginFailures reports
 * repeated failures for the login, host and address. On success the password is stored in the
 * session and a SecurityContextImpl is installed; otherwise a failure is counted. Any exception
 * leaves the request unauthenticated.
 */
package ru.melnonor.rest.filters;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.DatatypeConverter;

import ru.melnonor.rest.annotations.Guarded;

@Provider
@Guarded
@Priority(Priorities.AUTHENTICATION)
public class AuthFilter implements ContainerRequestFilter {
    private final static Logger LOG = Logger.getLogger(AuthFilter.class.getName());
    @Context
    protected HttpServletRequest hreq;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (requestContext.getSecurityContext().getUserPrincipal() == null) {
            try {
                String base = ((String) requestContext.getHeaders().getFirst("authorization"));
                if (base == null) {
                    base = hreq.getParameter("authorization");
                } else {
                    // The header has the form "Basic <token>", so the second whitespace-separated
                    // part is taken; the parameter carries the token alone.
                    base = base.split("\\s+")[1];
                }
                byte[] bytes = DatatypeConverter.parseBase64Binary(base);
                // the password itself may contain ':'
                String[] decode = new String(bytes, "UTF-8").split(":", 2);
                // With split limit 2, "bob:a:b" gives login "bob" and password "a:b"; with no
                // colon, decode[1] throws and the request stays unauthenticated.
                String login = decode[0];
                String pass = decode[1];

                LOG.log(Level.FINE, "basic auth: login={0}", new Object[]{login});

                // The failure key ties a login to its client, for example "bob|<remote
                // host>|<remote address>".
                String loginKey = login + '|' + hreq.getRemoteHost() + '|' + RemoteAddressParser.parse(hreq);
                // When the key is blocked, login is skipped, and the principal check below then
                // decides the outcome.
                if (!LoginFailures.hasFailure(loginKey)) {
                    hreq.login(login, pass);
                }
                if (hreq.getUserPrincipal() != null) {
                    hreq.getSession(true).setAttribute("users-plain-password", pass);
                    requestContext.setSecurityContext(new SecurityContextImpl(login));
                } else {
                    LoginFailures.reportFailure(loginKey);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The principal's name is the login, and isUserInRole is true only for a role equal to the
     * login, ignoring case.
     */
    public static class SecurityContextImpl implements SecurityContext {
        private final String login;
        public SecurityContextImpl(String login) {
            this.login = login;
        }

        @Override
        public Principal getUserPrincipal() {
            return () -> login;
        }

        @Override
        public boolean isUserInRole(String role) {
            return login.equalsIgnoreCase(role);
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        @Override
        public String getAuthenticationScheme() {
            return "BASIC";
        }
    }
}
