// Stand-in for the HTTP peers of the out connectors ASU_ODS_SOAP, OLIMPSTROY and METRICS; not
// part of the product.
// Run: java stubs/http/HttpStub.java PORT [IMEI,IMEI,...]
// Prints every request (method, path, Authorization header, body) and answers:
//   GET  .../devices/list       -> 200 {"devices":[the IMEIs given],"detectors":[]}
//   POST .../devices/set-status -> 204
//   POST .../history/{imei}     -> 200
//   any other POST (the SOAP posts of ASU_ODS_SOAP and OLIMPSTROY) -> 200 with an empty SOAP
//   envelope.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class HttpStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String imeis = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> handle(ex, imeis));
        server.start();
        System.out.println("HTTP stub listening on " + port);
    }

    private static void handle(HttpExchange ex, String imeis) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + path
                + (auth != null ? " Authorization: " + auth : "") + (body.isEmpty() ? "" : "\n" + body));
        System.out.flush();
        if (path.endsWith("/devices/list")) {
            reply(ex, 200, "application/json", "{\"devices\":[" + imeis + "],\"detectors\":[]}");
        } else if (path.endsWith("/devices/set-status")) {
            reply(ex, 204, null, null);
        } else if (path.contains("/history/")) {
            reply(ex, 200, "application/json", "{}");
        } else {
            reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body/></soapenv:Envelope>");
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        if (text == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
