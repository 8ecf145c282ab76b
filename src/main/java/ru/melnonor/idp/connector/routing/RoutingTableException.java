/*
 * Checked exception that RoutingTable throws when a route links connectors with incompatible
 * directions.
 */
package ru.melnonor.idp.connector.routing;

public class RoutingTableException extends Exception {

    public RoutingTableException(String message) {
        super(message);
    }

    public RoutingTableException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
