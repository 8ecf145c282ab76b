// Stand-in for the device-info server (ru.melnonor.devinfo.server.url); not part of the product.
// Run: java stubs/devinfo/DevInfoStub.java [PORT] [FOLDER]   (defaults: 8090, stubs/devinfo/files)
// Serves every file of FOLDER over HTTP GET: /device.json (the JSON array of devices that
// DeviceServerClientBean reads) and the firmware files named by its "Rtm" entries, which the
// firmware update downloads as server URL + Rtm. Prints each request with its X-Requester header.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DevInfoStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/devinfo/files").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
            boolean ok = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = ok ? Files.readAllBytes(file) : ("not found: " + ex.getRequestURI().getPath()).getBytes("UTF-8");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " X-Requester="
                    + ex.getRequestHeaders().getFirst("X-Requester") + " -> " + (ok ? 200 : 404) + " (" + body.length + " bytes)");
            ex.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("device-info stand-in on port " + port + ", serving " + root);
    }
}
