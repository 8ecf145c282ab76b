/*
 * Manages users and login sessions under "users". Listing, creating, updating and deleting users
 * and changing a password are delegated to the users bean, while login and logout act on the
 * servlet request. Login only proceeds when the request has no principal yet: it authenticates
 * through the container, stores the locale and remote address in the HTTP session, and returns a
 * map built from the auth bean's current user. The class is session scoped, so one instance serves
 * a client's HTTP session.
 */
package ru.melnonor.idp.restapi.resources;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.EJB;
import javax.enterprise.context.SessionScoped;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.melnonor.idp.IDPAuthBeanRemote;
import ru.melnonor.idp.IDPUsersBeanRemote;
import ru.melnonor.idp.entities.User;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.RequestHandler.Task;
import ru.melnonor.rest.annotations.Guarded;
import ru.melnonor.rest.annotations.Loggable;
import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;

@SessionScoped
@Path("users")
@Loggable
@Guarded
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class Users implements Serializable {
	
	// Provides the user that req.login has just authenticated.
	@EJB
	private IDPAuthBeanRemote authBean;
	@EJB
	private IDPUsersBeanRemote usersBean;
	
	@POST
	@Path("/{format:.*}")
	public Response list(@PathParam(value = "format") String format,
							 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return usersBean.list();
			}
		});
	}
	
	@POST
	@Path("create/{format:.*}")
	@RequiresNonEmptyRequest
	public Response create(final Map<String, Object> request,
								 @PathParam(value = "format") String format,
								 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return usersBean.create(request);
			}
		});
	}
	
	@POST
	@Path("update/{format:.*}")
	@RequiresNonEmptyRequest
	public Response update(final Map<String, Object> request,
								 @PathParam(value = "format") String format,
								 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return usersBean.update(request);
			}
		});
	}
	
	@POST
	@RequiresNonEmptyRequest
	@Path("user-change-password/{format:.*}")
	public Response changePassword(final Map<String, Object> request,
											 @PathParam(value = "format") String format,
											 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// Only the password is passed, so the bean decides which user it applies to; the
				// reply is the map {"success": 1}, built from a one-element stream.
				usersBean.changePassword((String)request.get("password"));
				return Stream.of(1).collect(Collectors.toMap(i->"success", i->i));
			}
		});
	}
	
	@POST
	@Path("delete/{format:.*}")
	@RequiresNonEmptyRequest
	public Response delete(final User u,
								 @PathParam(value = "format") String format,
								 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				usersBean.delete(u);
				// A null result leaves the response body to RequestHandler.
				return null;
			}
		});
	}
	
	@POST
	@RequiresNonEmptyRequest
	@Path("login/{format:.*}")
	public Response login(final @Context HttpServletRequest req,
									final Map<String, Object> request,
						   @PathParam(value = "format") String format,
						   @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				return doLogin(req, request);
			}
		});
	}
	
	@POST
	@Path("logout/{format:.*}")
	public Response logout(final @Context HttpServletRequest req,
						   @PathParam(value = "format") String format,
						   @Context ContainerRequestContext containerRequestContext) {
		// Unlike the other endpoints, the locale comes from the servlet request's own locale and
		// not from the "locale" context property.
		return RequestHandler.exec(new Task(format, req.getLocale()) {
			@Override
			public Object call() throws Exception {
				// Any failure during logout or invalidation is logged and swallowed, so the
				// endpoint returns null either way; getSession() creates a session if none exists
				// before invalidating it.
				try{
					Principal p = req.getUserPrincipal();
					Logger.getLogger(this.getClass().getName()).log(Level.INFO, "!!!!!!!!!!!!!! Log Out for principal {0}", p!=null ? p.getName() : null);
					req.logout();
					req.getSession().invalidate();
				}catch(Exception e){
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "### Can not logout: ", e);
				}
				return null;
			}
		});
	}

	// The precondition is no current principal, otherwise a SecurityException with no cause is
	// thrown. The session is created before login so attributes can be stored afterwards, and any
	// failure, such as bad credentials or a non-String "login", is logged and rethrown wrapped in
	// SecurityException.
	private Map<String, Object> doLogin(HttpServletRequest req, Map<String, Object> request) throws Exception {
		User user = null;
		if (req.getUserPrincipal() == null) {
			try {
				String login = (String)request.get("login");
				String password = (String)request.get("password");
				HttpSession session = req.getSession(true);
				req.login(login, password);
				user = authBean.getCurrentUser();
				// These attributes are set only after login succeeds, so a failed attempt leaves a
				// session without them.
				session.setAttribute("LocaleString", req.getLocale().toString());
				session.setAttribute("RemoteAddr", req.getRemoteAddr());
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Can not login: ", e);
				throw new SecurityException(e);
			}
		} else {
			throw new SecurityException();
		}
		return doGetUserData(user);
	}

	// Builds the reply map, adding parentId, the parent user's id, only when a parent is set.
	private Map<String, Object> doGetUserData(User user) throws UnsupportedEncodingException {
		Map<String, Object> userData = new HashMap<>();
		userData.put("id", user.getId());
		userData.put("login", user.getLogin());
		userData.put("password", user.getPassword());
		if(user.getParentId()!=null) userData.put("parentId", user.getParentId().getId());
		
		// Base64 of "login:password" in UTF-8; for example login "a" and password "b" give "a:b",
		// encoded as "YTpi".
		String basic = new String(
				Base64.getEncoder().encode((user.getLogin()+":"+user.getPassword()).getBytes("UTF-8")));
		userData.put("basic", basic);
		return userData;
	}
	
}
