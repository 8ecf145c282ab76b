/*
 * Grizzly filter that answers the Flash socket policy request on a raw TCP connection. Each read
 * decodes all the bytes buffered so far as ASCII. Until the request text appears, the filter waits
 * for more input; it gives up once a NUL byte is seen or 1024 bytes have piled up. On a match it
 * writes the policy and closes the connection when the write completes. In no case is data passed
 * on to later filters.
 */
package ru.melnonor.idp.flashpolicy.filters;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

/**
 * Отвечает на запрос политики Flash-клиента: на "&lt;policy-file-request/&gt;" отдаёт документ
 * cross-domain-policy, завершённый нулевым байтом, и закрывает соединение.
 */
public class FlashPolicyFilter extends BaseFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.FlashPolicyFilter");

    public static final String POLICY_REQUEST = "<policy-file-request/>";

    public static final String POLICY = "<?xml version=\"1.0\"?>"
            + "<cross-domain-policy>"
            + "<allow-access-from domain=\"*\" to-ports=\"*\"/>"
            + "</cross-domain-policy>";

    private static final int MAX_REQUEST_LEN = 1024;

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        Buffer buffer = ctx.getMessage();
        String request = buffer.toStringContent(StandardCharsets.US_ASCII);
        if (!request.contains(POLICY_REQUEST)) {
            // запрос ещё не дочитан
            if (request.indexOf('\0') < 0 && buffer.remaining() < MAX_REQUEST_LEN) {
                // getStopAction(buffer) makes Grizzly keep these bytes and add the next read to
                // them, so a request split across packets is matched as a whole.
                return ctx.getStopAction(buffer);
            }
            logger.log(Level.FINE, "bad policy request from {0}: \"{1}\"", new Object[]{ctx.getConnection().getPeerAddress(), request});
            ctx.getConnection().closeSilently();
            return ctx.getStopAction();
        }
        logger.log(Level.FINE, "policy request from {0}", ctx.getConnection().getPeerAddress());
        byte[] bytes = (POLICY + '\0').getBytes(StandardCharsets.US_ASCII);
        // The reply buffer comes from the transport's memory manager and is sized exactly to the
        // policy plus its terminator; flip then sets the position to 0 and the limit to that
        // length, ready for writing out.
        Buffer reply = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        reply.put(bytes);
        reply.flip();
        // The connection is captured in a local because the completion handler runs after
        // handleRead has already returned.
        final Connection connection = ctx.getConnection();
        // закрываем после отправки ответа
        ctx.write(reply, new EmptyCompletionHandler<WriteResult>() {
            @Override
            public void completed(WriteResult result) {
                connection.closeSilently();
            }
        });
        // Stops here in both branches: the request is consumed and no later filter receives it.
        return ctx.getStopAction();
    }
}
