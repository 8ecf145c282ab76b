/*
 * Registers the JAX-RS application under the base path /idp/rest and lists the classes it is built
 * from. getClasses builds a fresh set each time it is called. It first loads the Jackson JSON
 * feature by name and adds the multipart feature, then hands the set to addRestResourceClasses for
 * the object mapper provider, the resource classes and the filter classes. A failed name lookup is
 * logged at SEVERE and the rest are still registered, so startup goes on without those features.
 * The set is a HashSet, so the order of the add calls carries no meaning.
 */
package ru.melnonor.idp.restapi;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

import ru.melnonor.idp.restapi.resources.ConnectorGroups;
import ru.melnonor.idp.restapi.resources.ConnectorTypes;
import ru.melnonor.idp.restapi.resources.Connectors;
import ru.melnonor.idp.restapi.resources.DefferedCommands;
import ru.melnonor.idp.restapi.resources.Objects;
import ru.melnonor.idp.restapi.resources.PacketDumps;
import ru.melnonor.idp.restapi.resources.Ping;
import ru.melnonor.idp.restapi.resources.Protocols;
import ru.melnonor.idp.restapi.resources.RecoveryPolicies;
import ru.melnonor.idp.restapi.resources.Shell;
import ru.melnonor.idp.restapi.resources.Users;
import ru.melnonor.idp.restapi.resources.Version;
import ru.melnonor.idp.restapi.resources.WhiteList;
import ru.melnonor.rest.filters.AuthFilter;
import ru.melnonor.rest.filters.CORSFilter;
import ru.melnonor.rest.filters.CacheFilter;
import ru.melnonor.rest.filters.CharsetFilter;
import ru.melnonor.rest.filters.CleanupFilter;
import ru.melnonor.rest.filters.EmptyRequestFilter;
import ru.melnonor.rest.filters.LocaleFilter;
import ru.melnonor.rest.filters.LoggingFilter;
import ru.melnonor.rest.filters.RemoteAddressFilter;
import ru.melnonor.rest.filters.RequestHeadersStoreFilter;

@ApplicationPath("/idp/rest")
public class ApplicationConfig extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		final Set<Class<?>> resources = new HashSet<>();
		try {
			Class<?> jsonProvider = Class.forName("org.glassfish.jersey.jackson.JacksonFeature");
			resources.add(jsonProvider);
			resources.add(MultiPartFeature.class);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
		}
		addRestResourceClasses(resources);
		return resources;
	}

	/**
	 * Adds the mapper provider, the thirteen classes from the resources package and the ten from
	 * the filters package. A new resource or filter class has to be added here to be part of this
	 * set.
	 */
	private void addRestResourceClasses(Set<Class<?>> resources) {
		resources.add(RestObjectMapperProvider.class);
		resources.add(ConnectorGroups.class);
		resources.add(ConnectorTypes.class);
		resources.add(Connectors.class);
		resources.add(DefferedCommands.class);
		resources.add(Objects.class);
		resources.add(PacketDumps.class);
		resources.add(Ping.class);
		resources.add(Protocols.class);
		resources.add(RecoveryPolicies.class);
		resources.add(Shell.class);
		resources.add(Users.class);
		resources.add(Version.class);
		resources.add(WhiteList.class);
		resources.add(AuthFilter.class);
		resources.add(CORSFilter.class);
		resources.add(CacheFilter.class);
		resources.add(CharsetFilter.class);
		resources.add(CleanupFilter.class);
		resources.add(EmptyRequestFilter.class);
		resources.add(LocaleFilter.class);
		resources.add(LoggingFilter.class);
		resources.add(RemoteAddressFilter.class);
		resources.add(RequestHeadersStoreFilter.class);
	}
}
