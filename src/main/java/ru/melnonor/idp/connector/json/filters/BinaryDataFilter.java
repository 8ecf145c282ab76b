/*
 * Splits an incoming Grizzly byte stream into whole messages, passes each one down the filter
 * chain as a String, and turns outgoing Strings back into UTF-8 buffers. handleRead skips leading
 * whitespace, and the first byte then picks the framing: an opening brace goes to jsonEnd, and
 * anything else is read as a length-prefixed frame passed to decompressZlib. When a message is
 * incomplete, the buffer goes back to Grizzly to be joined with the next read. When bytes follow a
 * complete message, they are split off and the filter is invoked again on them.
 */
package ru.melnonor.idp.connector.json.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.memory.Buffers;

/**
 * Cuts the stream into messages: a JSON object in plain text (from its opening brace to the
 * brace that closes it), or a binary frame (4-byte big-endian length, then that many zlib bytes).
 * Each message goes on as one String; a String written goes out as UTF-8 bytes.
 */
public class BinaryDataFilter extends BaseFilter {

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        Buffer in = ctx.getMessage();
        int start = in.position();
        // Whitespace before a message, such as a newline after a JSON object, is skipped so that
        // the first byte examined is the first byte of a message.
        while (start < in.limit() && Character.isWhitespace(in.get(start))) {
            start++;
        }
        // A buffer holding only whitespace is dropped whole, because this stop action carries no
        // remainder.
        if (start == in.limit()) {
            return ctx.getStopAction();
        }
        int end;
        String message;
        // Only an opening brace marks JSON; any other first byte, even a stray letter, is taken as
        // the high byte of a binary length.
        if (in.get(start) == '{') {
            end = jsonEnd(in, start);
            // -1 means the closing brace has not arrived yet; stopping with in keeps these bytes
            // so the next read is appended to them.
            if (end < 0) {
                return ctx.getStopAction(in);
            }
            byte[] bytes = new byte[end - start];
            in.position(start);
            in.get(bytes);
            message = new String(bytes, StandardCharsets.UTF_8);
        } else {
            // Fewer than four bytes cannot hold the length yet.
            if (in.limit() - start < 4) {
                return ctx.getStopAction(in);
            }
            // getInt reads four bytes big-endian at an absolute index and leaves the position
            // where it was.
            int length = in.getInt(start);
            if (length < 0) {
                throw new IOException("invalid binary message length: " + length);
            }
            // Example: length 5 at start 0 gives end 9, covering the four length bytes plus five
            // zlib bytes.
            end = start + 4 + length;
            // The whole frame must be present before decompressing; otherwise the filter waits
            // exactly as it does for partial JSON.
            if (end > in.limit()) {
                return ctx.getStopAction(in);
            }
            byte[] bytes = new byte[length];
            in.position(start + 4);
            in.get(bytes);
            message = decompressZlib(bytes);
        }
        ctx.setMessage(message);
        // Bytes after end belong to the next message: split leaves in holding data only up to end
        // and returns the tail, which getInvokeAction hands back so this filter runs again on it;
        // with nothing left over the remainder is null.
        Buffer rest = end < in.limit() ? in.split(end) : null;
        in.tryDispose();
        return ctx.getInvokeAction(rest);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        Object message = ctx.getMessage();
        // Only Strings are encoded; any other message passes through unchanged.
        if (message instanceof String) {
            ctx.setMessage(Buffers.wrap(ctx.getMemoryManager(), ((String) message).getBytes(StandardCharsets.UTF_8)));
        }
        return ctx.getInvokeAction();
    }

    /** The index after the brace that closes the object opened at start, or -1 while incomplete. */
    private static int jsonEnd(Buffer in, int start) {
        // depth counts braces seen outside strings; for {"a":"}"} the result is 9, because the
        // brace inside the quotes is ignored and only the last brace brings depth back to 0.
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < in.limit(); i++) {
            byte b = in.get(i);
            if (inString) {
                // A backslash inside a string skips the next byte, so an escaped quote does not
                // end the string.
                if (b == '\\') {
                    i++;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public static byte[] compressZlib(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // Each deflate call fills at most 1024 bytes, and the loop keeps going until all input
        // marked by finish() has been written out.
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // end releases the Deflater's native memory.
        deflater.end();
        return out.toByteArray();
    }

    public static String decompressZlib(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // An inflate that yields nothing while the stream is unfinished and wants more
                // input or a dictionary would loop forever, so it is reported as truncated data.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated zlib data");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            // finally frees the Inflater both on success and on every exception.
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
