/*
 * Runtime exception whose header and message are resolved from a resource bundle through a
 * ResourceWrapper, so they can be rendered per locale; the no-argument getters pass a null locale
 * string.
 */
package ru.melnonor.util.i18n;

public class ResourceException extends RuntimeException{

	private final ResourceWrapper wrapper;
	
	public ResourceException(String headerKey, String messageKey, Object data, String bundleName) {
		// The superclass keeps the raw key, but getMessage is overridden to return the resolved
		// text.
		super(messageKey);
		wrapper = new ResourceWrapper(messageKey, headerKey, data, bundleName);
	}
	
	public String getHeader(){
		return wrapper.getHeader(null);
	}
	
	public String getHeader(String localeString){
		return wrapper.getHeader(localeString);
	}

	@Override
	public String getMessage() {
		return wrapper.getMessage();
	}

	public String getMessage(String localeString) {
		return wrapper.getMessage(localeString);
	}
	
	public Object getData(){
		return wrapper.getData();
	}
	
}
