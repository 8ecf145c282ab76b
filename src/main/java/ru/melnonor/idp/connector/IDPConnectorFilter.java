package ru.melnonor.idp.connector;

import org.glassfish.grizzly.filterchain.BaseFilter;

/**
 * Фильтр входящих данных, привязанный к коннектору.
 *
 */
public class IDPConnectorFilter extends BaseFilter {
    
    /**
     * Fixed at construction. Filters in the chain reach their connector through getConnector.
     */
    private final IDPConnector connector;
    
    public IDPConnectorFilter(IDPConnector connector) {
        this.connector = connector;
    }

    /**
     * @return коннектор, к которому привязан фильтр
     */
    public IDPConnector getConnector() {
        return connector;
    }

}
