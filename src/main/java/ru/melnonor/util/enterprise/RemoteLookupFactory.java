/*
 * Finds remote objects by class through JNDI, with subclasses supplying the host and an optional
 * cache. lookupRemote returns a cached instance when one exists. Otherwise it first probes port
 * 3700 with a 500 ms connect timeout so an unreachable host fails fast, then looks up the class's
 * canonical name and caches the result. Any failure is logged, evicts the cache entry and returns
 * null.
 */
package ru.melnonor.util.enterprise;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;

public abstract class RemoteLookupFactory {
		
	/**
	 * A null cache disables caching.
	 */
	public abstract Map<Class, Object> getCache();

	public abstract String getHost();
	
	public abstract void setHost(String host);
	
	@SuppressWarnings("unchecked")
	public <T> T lookupRemote(Class<T> clazz){
		T ret = null;
		try {
			if (getCache() != null){
				ret = (T) getCache().get(clazz);
				if (ret != null)
					return ret;
			}
			// The probe socket is closed at once and only checks reachability; its exception is
			// caught by the outer handler.
			try (Socket s = new Socket()) {
				s.setReuseAddress(true);
				SocketAddress sa = new InetSocketAddress(getHost(), 3700);
				s.connect(sa, 500);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			Properties props = new Properties();
			props.setProperty("org.omg.CORBA.ORBInitialHost", getHost());
			Context c = new InitialContext(props);
			try {
				ret = (T) c.lookup(clazz.getCanonicalName());
			} finally {
				c.close();
			}
			if (getCache() != null)
				getCache().put(clazz, ret);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.INFO,
					"Lookup of {0} at {1} failed: {2}",
					new Object[] { clazz.getCanonicalName(), getHost(), e });
			if (getCache() != null)
				getCache().remove(clazz);
		}
		return ret;
	}
}
