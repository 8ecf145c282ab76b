/*
 * Server-side RitmID TCP connector whose filter chain frames text with a StringFilter, turns it
 * into packet objects with the JSON converter, and processes them with a message filter built in
 * server mode. Order matters: reads travel from first to last and writes from last to first, so
 * the converter must sit between the string and message filters.
 */
package ru.melnonor.idp.protocol.ritmid.in;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.utils.StringFilter;

import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.ritmid.filters.RitmIDConverterFilter;
import ru.melnonor.idp.protocol.ritmid.filters.RitmIDMessageFilter;

public class IDPRitmIDServerConnector extends IDPTcpServerConnector {
    public IDPRitmIDServerConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory) {
        super(handler, id, name, false, factory);
    }    

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        f
            .add(new StringFilter())
            .add(new RitmIDConverterFilter())
            .add(new RitmIDMessageFilter(this, true));
    }
    
}
