/*
 * Names the property keys that callers pass to the config bean's getters. Fourteen of them have
 * built-in defaults in that bean. The host, port, connector and dump-directory keys have none, so
 * they resolve only when the injected properties or setProperty supply them.
 */
package ru.melnonor.idp.conf;

public class IDPParameters {
    /**
     * This is the only key without the common dotted prefix. Its default there is the single value
     * "10001".
     */
    public static final String CONTACT_PORTS = "contact_ports";
    public static final String LOG_PATH = "ru.melnonor.idp.logging.path";
    public static final String LOG_ENABLED = "ru.melnonor.idp.logging.enabled";
    public static final String IDP_HOST = "ru.melnonor.idp.host";
    public static final String IDP_PORT = "ru.melnonor.idp.port";
    public static final String HISTORY_DEPTH_DAYS = "ru.melnonor.idp.history.depth.days";
    public static final String HISTORY_ERASER_BATCH_SIZE = "ru.melnonor.idp.history.eraser.batch.size";
    public static final String SHELL_HOST = "ru.melnonor.idp.shell.host";
    public static final String SHELL_PORT = "ru.melnonor.idp.shell.port";
    public static final String SHELL_OUTER_HOST = "ru.melnonor.idp.shell.outer.host";
    public static final String SHELL_OUTER_PORT = "ru.melnonor.idp.shell.outer.port";
    public static final String SHELL_TIMEOUT = "ru.melnonor.idp.shell.timeout";
    public static final String TOKEN_TIMEOUT = "ru.melnonor.idp.token.timeout";
    public static final String POLICY_HOST = "ru.melnonor.idp.policy.host";
    public static final String POLICY_PORT = "ru.melnonor.idp.policy.port";
    public static final String DEVINFO_SERVER_URL = "ru.melnonor.devinfo.server.url";
    /**
     * Its name says seconds, but no default exists, so a numeric read of it fails unless the value
     * is configured.
     */
    public static final String CONNECTORS_START_DELAY = "ru.melnonor.idp.connectors.start.delay.sec";
    public static final String CONNECTORS_QUEUE_STATISTICS_OFF = "ru.melnonor.idp.connectors.queue.statistics.off";
    public static final String JSON_DUMPS_DIRECTORY = "ru.melnonor.idp.json.dumps.directory";
}
