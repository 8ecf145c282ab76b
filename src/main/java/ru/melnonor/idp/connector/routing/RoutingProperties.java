package ru.melnonor.idp.connector.routing;

import java.util.HashMap;

/**
 * Properties of one route: the destination connector's properties intersected with its
 * protocol's, route properties and the protocol codes of both ends (see RoutingTable).
 */
public class RoutingProperties extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Null when absent.
     */
    public String getString(String key) {
        return get(key);
    }

    /**
     * 0 when absent; a value that isn't a decimal int throws NumberFormatException.
     */
    public int getInt(String key) {
        if (containsKey(key)) {
            return Integer.parseInt(get(key));
        }
        return 0;
    }
}
