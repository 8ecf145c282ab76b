/*
 * Wraps a received payload as a command, taking the packet number and both addresses from the
 * packet descriptor and keeping the connection the payload arrived on.
 */
package ru.melnonor.bin2.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.glassfish.grizzly.Connection;

import ru.melnonor.bin2.commands.BaseCommand;

public class RemoteCommand extends BaseCommand {

    //Store actual command
    private ByteBuffer content = null;
    private Connection source = null;

    public RemoteCommand(PacketDescriptor pdesc, ByteBuffer content, Connection source) {
        super(pdesc.guessPacketNumber());
        this.content = content;
        this.source = source;
        this.srcAddress = pdesc.getSrcAddress();
        this.dstAddress = pdesc.getDstAddress();
    }

    public ByteBuffer getContent() {
        return content;
    }

    public Connection getSource() {
        return source;
    }

    @Override
    public ByteBuffer compile() {
        // Mutates and returns the stored buffer itself: its byte order becomes little-endian and
        // its position resets to 0, so each call rereads it from the start.
        content.order(ByteOrder.LITTLE_ENDIAN);
        content.rewind();
        return content;
    }
}
