/*
 * Frames command lists for a Grizzly filter chain using Java serialization: each frame is a 4-byte
 * length followed by a serialized ArrayList of GeoritmIDPCommand. handleWrite accepts one command
 * or a list and emits one framed Buffer. handleRead decodes every complete frame in the buffer,
 * merges their commands into one collection and hands any incomplete tail back to the chain.
 * Reading checks each serialized class name against a prefix filter. Two public counters track
 * frames written and commands received.
 */
package ru.melnonor.gr.connector.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.gr.connector.pdu.GeoritmIDPCommand;

public class IDPConverterFilter_SVE extends BaseFilter {

    /**
     * Incremented once per handleWrite call, so a list of several commands counts as one.
     */
    public AtomicInteger msgs_sent = new AtomicInteger(0);
    /**
     * Grows by the number of commands decoded in each handleRead call, not by the number of
     * frames.
     */
    public AtomicInteger msgs_received = new AtomicInteger(0);

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        try {
            Object o = ctx.getMessage();

            ArrayList<GeoritmIDPCommand> data;

            // A single command is wrapped in a list so every frame carries an ArrayList, which is
            // what handleRead casts the stream's object to.
            if (o instanceof GeoritmIDPCommand) {
                data = new ArrayList<>();
                data.add((GeoritmIDPCommand)o);
            } else if (o instanceof ArrayList) {
                // The element types are not checked here; a non-serializable element makes
                // writeObject fail, and that failure surfaces as an IOException.
                data = (ArrayList<GeoritmIDPCommand>)o;
            } else {
                // A null message also ends in the catch below, because o.getClass() then throws
                // NullPointerException.
                throw new IllegalArgumentException("Wrong message of type: " + o.getClass().getName());
            }

            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "IDPConverterFilter.handleWrite >> {0}", data);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            os.writeObject(data);
            os.flush();
            baos.close();

            // Length-prefixed frame: 4-byte size followed by the serialized list
            byte[] bytes = baos.toByteArray();
            // Allocates the payload plus 4 bytes for the int prefix; for example, a 300-byte
            // serialization yields a 304-byte buffer.
            Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length + 4);
            buffer.allowBufferDispose(true);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
            // Sets the limit to the written bytes and the position to zero, so the next filter
            // reads the whole frame.
            buffer.flip();

            ctx.setMessage(buffer);

            int sent = msgs_sent.incrementAndGet();
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, ">> IDPConverterFilter.handleWrite {0}", sent);
        } catch(Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "IDPConverterFilter.handleWrite conversion failed", ex);
            // Every failure, including the wrong-type case above, is logged and rethrown wrapped
            // in an IOException.
            throw new IOException(ex);
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        // Holds the bytes after the last complete frame. It stays null when the buffer ends
        // exactly on a frame boundary.
        Buffer remainder = null;
        try {
            Buffer buffer = ctx.getMessage();
            Collection<GeoritmIDPCommand> commands = new LinkedList<>();
            do {
                // Fewer than 4 bytes cannot hold a length prefix. If nothing has been decoded yet,
                // the whole buffer is kept by stopping, so it can be joined with later data.
                // Otherwise the unread tail is split off and passed on with the decoded commands.
                if (buffer.remaining() < 4) {
                    if (commands.isEmpty()) {
                        return ctx.getStopAction(buffer);
                    }
                    remainder = buffer.split(buffer.position());
                    break;
                }
                // Marks the start of the prefix so an incomplete frame can be rewound to it.
                buffer.mark();
                int len = buffer.getInt();
                // Example: if the prefix says 500 but only 320 bytes follow, the frame is partial.
                // The position returns to the prefix and those 324 bytes are kept for the next
                // read.
                if (buffer.remaining() < len) {
                    // Incomplete frame: rewind and wait for more data
                    buffer.reset();
                    if (commands.isEmpty()) {
                        return ctx.getStopAction(buffer);
                    }
                    remainder = buffer.split(buffer.position());
                    break;
                }
                byte[] bytes = new byte[len];
                buffer.get(bytes);

                ArrayList<GeoritmIDPCommand> grc;

                // resolveClass is overridden so every class named in the stream passes
                // isPermittedClass before it is loaded; a refused name raises
                // InvalidClassException.
                try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isPermittedClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                        }
                        return super.resolveClass(desc);
                    }
                }) {
                    // The top object is cast to the ArrayList that handleWrite writes. Any other
                    // type fails with ClassCastException inside this try.
                    grc = (ArrayList<GeoritmIDPCommand>)is.readObject();
                }   catch(Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "IDPConverterFilter.handleRead partial conversion failed", ex);
                    // One bad frame aborts the whole read, and commands already decoded from
                    // earlier frames in this buffer are dropped with it.
                    throw new IOException(ex);
                }
                commands.addAll(grc);
            }
            while (buffer.remaining() > 0);

            int recvd = msgs_received.addAndGet(commands.size());
            ctx.setMessage(commands);

            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "<< IDPConverterFilter.handleRead {0}", recvd);

            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "IDPConverterFilter.handleRead << {0}", commands);
        } catch(Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "IDPConverterFilter.handleRead conversion failed", ex);
            throw new IOException(ex);
        }
        // Passes the merged collection on. When remainder is non-null, the chain also gets the
        // leftover bytes back for another pass.
        return ctx.getInvokeAction(remainder);
    }

    /**
     * For array names, every leading '[' is stripped. A one-letter remainder, such as "[I" or
     * "[[B", passes at once. An object array such as "[Ljava.lang.String;" is judged by its
     * element class name. Plain names pass only under the java. or ru.melnonor. prefixes.
     */
    private static boolean isPermittedClass(String name) {
        String n = name;
        if (n.startsWith("[")) {
            while (n.startsWith("[")) {
                n = n.substring(1);
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            } else {
                return n.length() == 1;
            }
        }
        return n.startsWith("java.") || n.startsWith("ru.melnonor.");
    }
}
