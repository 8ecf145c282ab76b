/*
 * EJB remote interface over named configuration settings: typed getters by name, an existence
 * check, a setter that takes string values, and the whole set as Properties.
 */
package ru.melnonor.idp;

import java.util.Properties;

import javax.ejb.Remote;

@Remote
public interface IDPConfigRemote {
	boolean getBoolean(String name);
	Double getDouble(String name);
	Float getFloat(String name);
	Integer getInteger(String name);
	Long getLong(String name);
	Properties getProperties();
	String getString(String name);
	boolean isSet(String name);
	void setProperty(String name, String value);
}
