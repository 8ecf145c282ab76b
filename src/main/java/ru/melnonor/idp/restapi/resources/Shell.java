/*
 * Serves device shell connection data under "shell". listConnections returns the device sessions
 * for the body's "imei". shellInfo and jsonShellInfo both attach to a session through the sessions
 * bean and look up the firmware's shell location from the device info server configured under
 * "ru.melnonor.devinfo.server.url". shellInfo then returns HTML text filled from a resource bundle
 * template, while jsonShellInfo returns a map of connection settings. Both throw ResourceException
 * when attaching yields null or no shell location is known.
 */
package ru.melnonor.idp.restapi.resources;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.melnonor.devinfo.DeviceServerClientBeanRemote;
import ru.melnonor.idp.IDPConfigRemote;
import ru.melnonor.idp.server.remote.DeviceSessionsBeanRemote;
import ru.melnonor.idp.server.remote.ShellSessionDesc;
import ru.melnonor.rest.RequestHandler;
import ru.melnonor.rest.RequestHandler.Task;
import ru.melnonor.rest.annotations.Guarded;
import ru.melnonor.rest.annotations.RequiresNonEmptyRequest;
import ru.melnonor.util.CollectionsUtil;
import ru.melnonor.util.UrlUtil;
import ru.melnonor.util.i18n.ResourceException;

/**
 * Rest API для управления шеллом.
 */
@RequestScoped
@Guarded
@Path("shell")
@Consumes(MediaType.APPLICATION_JSON)
public class Shell implements Serializable {
	
	/**
	 * Lists device sessions and attaches to one, returning the host, port, token, address and
	 * firmware used below.
	 */
	@EJB
	private DeviceSessionsBeanRemote binDeviceSessionsBeanRemote;
	/**
	 * Queries the device info server for a firmware revision's shell locations.
	 */
	@EJB
	private DeviceServerClientBeanRemote deviceServerClientBean;
	/**
	 * Supplies the URLs and ports that are read by key below.
	 */
	@EJB
	private IDPConfigRemote config;
	
	@POST
	@Path("list-connections/{format:.*}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response listConnections(final Map<String, Object> request,
								 @PathParam(value = "format") String format,
								 @Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(format, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// The cast requires the body's "imei" value to already be a Long; any other type
				// throws ClassCastException inside the task.
				Long imei = (Long) request.get("imei");
				return binDeviceSessionsBeanRemote.getDeviceSessions(imei);
			}
		});
	}
	
	@POST
	@RequiresNonEmptyRequest
	@Produces(MediaType.TEXT_PLAIN)
	@Path("shell-info/")
	public Response shellInfo(final ShellSessionDesc sd,
								@Context ContainerRequestContext containerRequestContext) {
		// The format is fixed to "text" to match the text/plain output.
		return RequestHandler.exec(new Task("text", (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				// A null result means no session could be attached and leads to the
				// ResourceException in the else branch.
				ShellSessionDesc attached = binDeviceSessionsBeanRemote.attachToDeviceSession(sd, false);
				if(attached!=null){
					String host = attached.getOuterHost();
					Integer port = attached.getOuterPort();
					String token = attached.getToken();
					Integer address = attached.getAddress();
					String rev = attached.getFirmware();
					String apiURLbase = config.getString("ru.melnonor.devinfo.server.url");
					// Device info is requested with the server's default locale and an empty extra
					// map; only its "shell" entry is used here.
					Map<String, ? extends Object> inf = deviceServerClientBean.deviceInfo(apiURLbase, rev, Locale.getDefault(), Collections.emptyMap());
					String shellUrl = (String)inf.get("shell");
					if(shellUrl==null)throw new ResourceException("device.shell.not.found.hdr", "device.shell.not.found.msg", rev, "ru.melnonor.idp.messages");
					// Argument 0 is the shell URL and argument 1 is the query string; locale is
					// the member inherited from Task. For example, host "h", port 5, token "t",
					// address 2, locale en-US and base "u" give
					// "HOST=h&PORT=5&TOKEN=t&ADDRESS=2&LANG=en-US&SRVUPD=u", and SRVUPD is dropped
					// when the base is null.
					String html = MessageFormat.format(ResourceBundle.getBundle("ru.melnonor.idp.shell-template", locale).getString("ru.melnonor.iserver.shell")
							, shellUrl
							, "HOST="+host
								+"&PORT="+port
								+"&TOKEN="+token
								+"&ADDRESS="+address
								+"&LANG="+locale.toLanguageTag()
								+(apiURLbase!=null ? "&SRVUPD="+apiURLbase : "")
							)
							;
					return html;
				} else throw new ResourceException("can.not.setup.device.hdr", "can.not.setup.device.msg", null, "ru.melnonor.idp.messages");
			}
		});
	}
	
	@POST
	@Path("json-shell-info/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response jsonShellInfo(final Map<String, Object> request,
			@Context ContainerRequestContext containerRequestContext) {
		return RequestHandler.exec(new Task(MediaType.APPLICATION_JSON, (Locale)containerRequestContext.getProperty("locale")) {
			@Override
			public Object call() throws Exception {
				Long imei = (Long) request.get("imei");
				List<ShellSessionDesc> descs = binDeviceSessionsBeanRemote.getDeviceSessions(imei);
				// Only the first session is attached when the list passes CollectionsUtil.isValid;
				// otherwise control falls through to the final ResourceException.
				if(CollectionsUtil.isValid(descs)){
					ShellSessionDesc desc = descs.get(0);
					ShellSessionDesc attached = binDeviceSessionsBeanRemote.attachToDeviceSession(desc, false);
					if(attached!=null){
						String rev = attached.getFirmware();
						String apiURLbase = config.getString("ru.melnonor.devinfo.server.url");
						Map<String, ? extends Object> inf = deviceServerClientBean.deviceInfo(apiURLbase, rev, Locale.getDefault(), Collections.emptyMap());
						String shellUrl = (String)inf.get("shell");
						String shellSwf = (String)inf.get("shellSwf");
						// The call fails only when both locations are absent; either one alone is
						// enough, and only the non-null ones are added below.
						if(shellUrl==null && shellSwf==null)throw new ResourceException("device.shell.not.found.hdr", "device.shell.not.found.msg", rev, "ru.melnonor.idp.messages");
						Map<String, Object> ret = new HashMap<>(7);
						ret.put("address", attached.getAddress());
						ret.put("token", attached.getToken());
						// UrlUtil.removeProtocol strips the scheme from the host, as it does for
						// firmwareHost and the locations.
						ret.put("host", UrlUtil.removeProtocol(config.getString("ru.melnonor.idp.shell.outer.host")));
						ret.put("socketPort", config.getInteger("ru.melnonor.idp.shell.outer.port"));
						String webSocketPort = config.getString("ru.melnonor.idp.ws.shell.outer.port");
						String webSocketSecuredPort = config.getString("ru.melnonor.idp.secured.ws.shell.outer.port");
						// Each websocket port falls back to "ru.melnonor.idp.port" when its own
						// key is unset; a set but non-numeric value makes Integer.parseInt throw
						// NumberFormatException.
						ret.put("webSocketPort", webSocketPort!=null ? Integer.parseInt(webSocketPort) : config.getInteger("ru.melnonor.idp.port"));
						ret.put("webSocketSecuredPort", webSocketSecuredPort!=null ? Integer.parseInt(webSocketSecuredPort) : config.getInteger("ru.melnonor.idp.port"));
						ret.put("webSocketPath", attached.getWebSocketPath());
						ret.put("firmwareHost", UrlUtil.removeProtocol(apiURLbase));
						/*
						 * Это урезанные URL-ы (только хост+путь), где протокол не фиксирован.
						 */
						if(shellUrl!=null) ret.put("location", UrlUtil.removeProtocol(shellUrl));
						if(shellSwf!=null) ret.put("swfLocation", UrlUtil.removeProtocol(shellSwf));
						return ret;
					}
				}
				// Reached when the session list fails the check or attaching returns null.
				throw new ResourceException("can.not.setup.device.hdr", "can.not.setup.device.msg", null, "ru.melnonor.idp.messages");
			}
		});
	}

}
