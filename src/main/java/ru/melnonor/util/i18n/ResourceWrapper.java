/*
 * Holds message and header keys, a payload and a bundle name, and resolves the keys to text anew
 * on each call for the requested locale.
 */
package ru.melnonor.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.util.Locales;

public class ResourceWrapper {
	
	private final String msgKey;
	private final String headerKey;
	private final Object data;
	private final String bundleName;
	
	public ResourceWrapper(String msgKey, String headerKey, Object data, String bundleName) {
		this.msgKey = msgKey;
		this.headerKey = headerKey;
		this.data = data;
		this.bundleName = bundleName;
	}
	
	public String getMessage(){
		return getMessage(null);
	}
	
	public String getHeader(String localeString){
		ResourceBundle bundle = getBundle(localeString);
		// When no bundle could be loaded the key itself is returned; a key missing from a loaded
		// bundle still makes getString throw MissingResourceException.
		return bundle != null? bundle.getString(headerKey): headerKey;
	}
	
	public String getMessage(String localeString) {
		ResourceBundle bundle = getBundle(localeString);
		return bundle != null? bundle.getString(msgKey): msgKey;
	}
	
	public Object getData(){
		return data;
	}
	
	/**
	 * A failure either converting the locale string or loading the bundle is logged and returns
	 * null, which the getters treat as a fallback to the raw key.
	 */
	private ResourceBundle getBundle(String localeString){
		try {
			Locale locale = Locales.of(localeString);
			return ResourceBundle.getBundle(bundleName, locale);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not get bundle for " + localeString, e);
			return null;
		}
	}

}
