/*
 * Serves configuration values from an injected properties resource, falling back to built-in
 * defaults for keys that resource lacks. The typed getters all read through one private lookup, so
 * an injected or later-set value always takes precedence over a default. As a singleton bean, it
 * shares one property set among all local and remote callers, so setProperty changes what every
 * later read returns.
 */
package ru.melnonor.idp.conf;

import java.util.Objects;
import java.util.Properties;

import javax.annotation.Resource;
import javax.ejb.LocalBean;
import javax.ejb.Remote;
import javax.ejb.Singleton;

import ru.melnonor.idp.IDPConfigRemote;

@Singleton(name = "Config")
@LocalBean
@Remote(IDPConfigRemote.class)
public class IDPConfig implements IDPConfigRemote {
    /**
     * This is declared above the static block so it is already set when the block calls
     * isOsWindows for the log path default.
     */
    private static final String os = System.getProperty("os.name").toLowerCase();
    private static final Properties defs = new Properties();

    /**
     * Container-supplied values; every lookup and write goes here first.
     */
    @Resource(name = "idpconf")
    private Properties props;

    static {
        defs.setProperty("contact_ports", "10001");
        defs.setProperty("ru.melnonor.idp.logging.path", isOsWindows() ? "C:\\log\\idp" : "/var/log/idp");
        defs.setProperty("ru.melnonor.idp.logging.enabled", "0");
        defs.setProperty("ru.melnonor.idp.history.depth.days", "-1");
        defs.setProperty("ru.melnonor.idp.history.eraser.batch.size", "5000");
        defs.setProperty("ru.melnonor.idp.shell.host", "0.0.0.0");
        defs.setProperty("ru.melnonor.idp.shell.port", "6668");
        defs.setProperty("ru.melnonor.idp.shell.outer.host", "127.0.0.1");
        defs.setProperty("ru.melnonor.idp.shell.outer.port", "6668");
        defs.setProperty("ru.melnonor.idp.shell.timeout", "120");
        defs.setProperty("ru.melnonor.idp.token.timeout", "120");
        defs.setProperty("ru.melnonor.idp.policy.host", "0.0.0.0");
        defs.setProperty("ru.melnonor.idp.policy.port", "843");
        defs.setProperty("ru.melnonor.devinfo.server.url", "http://devinfo.example");
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public void setProperty(String name, String value) {
        // Writes only to the injected set; the defaults table never changes.
        props.put(name, value);
    }

    @Override
    public String getString(String key) {
        return get(key);
    }

    @Override
    public Integer getInteger(String key) {
        // A key with neither a property nor a default yields null, so the numeric getters fail to
        // parse.
        return Integer.parseInt(get(key));
    }

    @Override
    public Long getLong(String key) {
        return Long.parseLong(get(key));
    }

    @Override
    public Float getFloat(String key) {
        return Float.parseFloat(get(key));
    }

    @Override
    public Double getDouble(String key) {
        return Double.parseDouble(get(key));
    }

    @Override
    public boolean getBoolean(String key) {
        // Only the exact string "1" counts as true, so the default "0" for logging, or any "true",
        // reads as false.
        return Objects.equals("1", get(key));
    }

    @Override
    public boolean isSet(String key) {
        // Checks the injected set alone, so a key backed only by a default reports false even
        // though the getters return a value for it.
        return props.containsKey(key);
    }

    private String get(String key) {
        // The default is looked up even when the key is present. A stored value that is not a
        // String fails this cast.
        return (String)props.getOrDefault(key, defs.getProperty(key));
    }

    public static boolean isOsWindows() {
        return os.contains("win");
    }
}
