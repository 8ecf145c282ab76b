/*
 * Converts between JSON text and RitmID packet objects inside a Grizzly filter chain. On write it
 * serializes whatever message object arrives into a JSON string for the filter beneath it. On read
 * it parses the incoming string twice: first as the base packet to learn its type field, then as
 * the matching concrete packet class, which it passes onward.
 */
package ru.melnonor.idp.protocol.ritmid.filters;

import java.io.IOException;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.protocol.ritmid.RitmIDPacket;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacketAlert;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacketPing;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacketResponse;

public class RitmIDConverterFilter extends BaseFilter {

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        Jsonb jsonb = JsonbBuilder.create();
        Object o = ctx.getMessage();
        String s = jsonb.toJson(o);
        ctx.setMessage(s);
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        String s = (String) ctx.getMessage();
        Jsonb jsonb = JsonbBuilder.create();
        // This first parse only reads the type tag. The same text is parsed again below into the
        // subclass so that its extra fields get filled.
        RitmIDPacket ridp = jsonb.fromJson(s, RitmIDPacket.class);
        switch (ridp.getType()) {
            case "alert":
                ctx.setMessage(jsonb.fromJson(s, RitmIDPacketAlert.class));
                break;
            case "ping":
                ctx.setMessage(jsonb.fromJson(s, RitmIDPacketPing.class));
                break;
            case "response":
                ctx.setMessage(jsonb.fromJson(s, RitmIDPacketResponse.class));
                break;
            // Any type other than alert, ping or response ends processing here, so the message
            // filter never sees the packet.
            default:
                return ctx.getStopAction();
        }
        return ctx.getInvokeAction();
    }

}
