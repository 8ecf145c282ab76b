/*
 * Converts messages between JSON text and command objects in a Grizzly filter chain, using one
 * shared Jackson ObjectMapper. On write, the current message object becomes a JSON string. On
 * read, an incoming string is parsed into a GeoritmIDPCommand, and its @class property picks the
 * concrete subclass.
 */
package ru.melnonor.gr.connector.filters;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.gr.connector.pdu.GeoritmIDPCommand;

public class IDPConverterFilter extends BaseFilter {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {

        Object o = ctx.getMessage();
        String s = mapper.writeValueAsString(o);
        ctx.setMessage(s);
        Logger.getLogger(this.getClass().getName()).log(
                Level.FINER, "<<< sent: " + s);
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {

        // Assumes an earlier filter has already turned the bytes into a String. Any other message
        // type fails here with ClassCastException before parsing starts.
        String s = (String) ctx.getMessage();
        GeoritmIDPCommand grc = mapper.readValue(s, GeoritmIDPCommand.class);
        ctx.setMessage(grc);
        Logger.getLogger(this.getClass().getName()).log(
                Level.FINER, ">>> received: " + grc);
        return ctx.getInvokeAction();
    }
}
