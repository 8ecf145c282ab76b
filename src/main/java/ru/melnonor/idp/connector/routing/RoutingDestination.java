/*
 * Holds the three parts resolved for one route: the destination connector, its merged routing
 * properties and its translation table. RoutingTable builds each one when a route is added. The
 * delivery code then reads them without rebuilding anything.
 */
package ru.melnonor.idp.connector.routing;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;

public class RoutingDestination {

    private final IDPConnector connector;
    private final RoutingProperties properties;
    private final IDPTranslationTable translationTable;

    public RoutingDestination(IDPConnector connector, RoutingProperties properties, IDPTranslationTable translationTable) {
        this.connector = connector;
        this.properties = properties;
        this.translationTable = translationTable;
    }

    public IDPConnector getConnector() {
        return connector;
    }

    public RoutingProperties getProperties() {
        return properties;
    }

    public IDPTranslationTable getTranslationTable() {
        return translationTable;
    }
}
