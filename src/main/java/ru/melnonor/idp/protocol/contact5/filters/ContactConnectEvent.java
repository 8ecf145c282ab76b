/*
 * Carries the Grizzly connection of a device that has just finished login as an upstream
 * filter-chain event; its type() returns null.
 */
package ru.melnonor.idp.protocol.contact5.filters;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainEvent;

public class ContactConnectEvent implements FilterChainEvent {
    private final Connection connection;

    public ContactConnectEvent(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public Object type() {
        return null;
    }
}
