/*
 * Supplies a Jackson ObjectMapper for any requested type, ignoring the type argument; each call
 * builds a new mapper with default settings, so calls share no configuration or state.
 */
package ru.melnonor.idp.restapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class RestObjectMapperProvider implements ContextResolver<ObjectMapper> {

	@Override
	public ObjectMapper getContext(Class<?> type) {
		JacksonAnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper;
	}
}
